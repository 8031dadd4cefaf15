/*
 * Shows a table of past orders for the code saved under the AA_CODIGO preference, and lets a
 * tapped row download and open that order's PDF. onCreate asks for storage permission, sets up
 * fonts, the progress bar and the navigation drawer, then starts GetPedidos. GetPedidos fetches
 * the orders in the background through oGeneral.loadData, then builds one table row per order on
 * the UI thread, or shows the no-orders layout. Each row's click listener highlights its cells,
 * using the cell*_aux fields to restore the previous selection, and starts a thread that saves the
 * file under Downloads and opens it through a FileProvider.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class mispedidos extends AppCompatActivity {

    /**
     * Tap feedback played on a clicked row: it fades the row from full to half opacity.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;

    ProgressBar pbHeaderProgress;


    /**
     * Written by GetPedidos.doInBackground and read in onPostExecute. It stays null if the request
     * throws, and that null is what triggers the no-orders layout.
     */
    JSONArray jsonMisPedidos = null;

    /**
     * The five cells of the row highlighted last. They are null until the first tap, which is why
     * the click listener checks each one before resetting it to gray.
     */
    LinearLayout cell1_aux=null;
    LinearLayout cell2_aux=null;
    LinearLayout cell3_aux=null;
    LinearLayout cell4_aux=null;
    LinearLayout cell5_aux=null;
    /**
     * Shared helper built in onCreate and used by the background task, the drawer header and the
     * drawer menu, so it must exist before GetPedidos runs.
     */
    general oGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and its result is not used. The order list loads whether or
        // not permission is granted, and any answer arrives later in onRequestPermissionsResult.
        isStoragePermissionGranted();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mispedidos);

        fuenteTitulo = Typeface.createFromAsset(getAssets(),"fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(),"fonts/Lato-Medium.ttf");

        // Shown while the orders load; onPostExecute hides it once the table or the empty layout
        // is in place.
        pbHeaderProgress = (ProgressBar)findViewById(R.id.pbHeaderProgress);
        pbHeaderProgress.setVisibility(View.VISIBLE);

        TextView lblTitulo = (TextView) findViewById(R.id.lblTitulo);

        oGeneral = new general(getApplicationContext());

        // The task needs oGeneral, created just above, and the table views inflated by
        // setContentView.
        GetPedidos getPedidos = new GetPedidos();
        getPedidos.execute();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navview);
        View headerView = navigationView.getHeaderView(0);
        // Fills the drawer header view through the shared helper.
        oGeneral.putName(headerView);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navigationView2 = (NavigationView) findViewById(R.id.navview);
        Menu m = navigationView.getMenu();
        // Marks the fourth drawer entry, at index 3, as the current screen.
        MenuItem mi = m.getItem(3);
        mi.setChecked(true);

        final ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
        imageMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawer opens from the end edge, which is the right side in left-to-right
                // layouts.
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        navigationView2.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {


            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Menu handling is delegated to the shared helper, which also receives the drawer;
                // its boolean result tells NavigationView whether the selection was handled.
                return oGeneral.menu(menuItem, drawerLayout);
            }
        });

    }

    /**
     * On API 23 and later, returns true only if WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it asks the user and returns false right away, without waiting for the answer.
     * Before API 23, permissions are granted at install time, so it returns true.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("MyActivity","Permission is granted");
                return true;
            } else {

                Log.v("MyActivity","Permission is revoked");
                // Request code 1 is not checked when the answer comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            Log.v("MyActivity","Permission is granted");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a non-empty result whose first entry is granted gets logged. A dismissed dialog can
        // return an empty array, and this guard keeps that case from reading index 0.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v("MyActivity","Permission: "+permissions[0]+ "was "+grantResults[0]);

        }
    }

    /**
     * Loads the order list off the main thread, then draws it on the main thread. It writes into
     * the outer activity's jsonMisPedidos and the views that field drives.
     */
    private class GetPedidos extends AsyncTask<Void, Void, Void>{


        /**
         * Any exception here, whether from encoding or from the request, is swallowed.
         * jsonMisPedidos then stays at its previous value, null on a first run.
         */
        protected Void doInBackground(Void... arg0) {

            try {

                // An empty code is sent when the preference has never been saved.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String codigo = prefs.getString("AA_CODIGO","");
                // Builds a form-encoded body. For example, a code of "A B" becomes "codigo=A+B".
                String data = "codigo=" + URLEncoder.encode(codigo,"UTF-8");
                // The server path and body go to the shared helper, which returns the parsed JSON
                // array of orders.
                jsonMisPedidos = oGeneral.loadData("app/historico",data);

            }catch (Exception e){}

            return null;
        }

        /**
         * Runs on the UI thread, so it can safely clear and rebuild the table from the array
         * fetched in the background.
         */
        protected void onPostExecute(Void result) {

            try {

                TableLayout tlPedidos = (TableLayout) findViewById(R.id.table_pedidos);
                // Clears rows left by an earlier run so they are not duplicated.
                tlPedidos.removeAllViews();
                pintarPedidos(jsonMisPedidos, tlPedidos);
                LinearLayout lSinPedidos = (LinearLayout) findViewById(R.id.layoutSinPedidos);
                // A null result or an empty array, whose table pintarPedidos hides, shows the
                // no-orders layout.
                if(jsonMisPedidos==null || jsonMisPedidos.length()==0) lSinPedidos.setVisibility(View.VISIBLE);
                else lSinPedidos.setVisibility(View.INVISIBLE);
                // Hidden even when drawing fails partway, unless an exception is thrown before
                // this line.
                pbHeaderProgress.setVisibility(View.GONE);

            } catch (Exception e) {
                Log.d("ERROR",e.getMessage());
            }
        }
        /**
         * Draws one header row and one row per order into the table_pedidos view. If the array is
         * null or empty, it hides the table passed in instead. Any JSON or view error stops
         * drawing and is only logged, so rows added before the error stay on screen.
         */
        private void pintarPedidos(final JSONArray jsonPedidos, TableLayout tlPedidos) {

            try {

                //Pintamos la tabla de contenidos
                if(jsonPedidos!=null && jsonPedidos.length()>0){

                    String codigo;
                    String fecha;
                    String totalCantidad;
                    String superTotal = "";
                    String fichero = "";

                    LinearLayout.LayoutParams lLayoutRow = null;

                    JSONObject object = null;

                    // Looks up the same table_pedidos view that onPostExecute passed in as
                    // tlPedidos.
                    TableLayout tlpedido = (TableLayout) findViewById(R.id.table_pedidos);
                    // All five columns are stretched to fill the width, and indexes 0 to 4 may
                    // also shrink, so long text wraps instead of pushing columns off screen.
                    tlpedido.setStretchAllColumns(true);
                    tlpedido.setColumnShrinkable(0, true);
                    tlpedido.setColumnShrinkable(1, true);
                    tlpedido.setColumnShrinkable(2, true);
                    tlpedido.setColumnShrinkable(3, true);
                    tlpedido.setColumnShrinkable(4, true);

                    // The header row is built the same way as the data rows: white row background
                    // with gray cells inset by a 1px margin. That makes the white show through as
                    // grid lines.
                    TableRow tbrow0 = new TableRow(getApplicationContext());
                    tbrow0.setBackgroundColor(Color.WHITE);
                    lLayoutRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tbrow0.setLayoutParams(lLayoutRow);
                    tbrow0.setPadding(1, 0, 1, 0);
                    // One params object is shared by every header cell. Each cell keeps the same
                    // margins because none of them changes it.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(1, 1, 1, 1);


                    LinearLayout lcelda0 = new LinearLayout(getApplicationContext());
                    lcelda0.setBackgroundColor(Color.GRAY);
                    lcelda0.setLayoutParams(params);
                    lcelda0.setGravity(Gravity.CENTER);
                    TextView headNum = new TextView(getApplicationContext());
                    headNum.setText("NUM.");
                    headNum.setTextColor(Color.WHITE);
                    headNum.setPadding(5, 5, 5, 5);
                    lcelda0.addView(headNum);
                    tbrow0.addView(lcelda0);

                    LinearLayout lcelda1 = new LinearLayout(getApplicationContext());
                    lcelda1.setBackgroundColor(Color.GRAY);
                    lcelda1.setLayoutParams(params);
                    lcelda1.setGravity(Gravity.CENTER);
                    TextView headFecha = new TextView(getApplicationContext());
                    headFecha.setText("FECHA");
                    headFecha.setTextColor(Color.WHITE);
                    headFecha.setPadding(5, 5, 5, 5);
                    lcelda1.addView(headFecha);
                    tbrow0.addView(lcelda1);

                    LinearLayout lcelda2 = new LinearLayout(getApplicationContext());
                    lcelda2.setBackgroundColor(Color.GRAY);
                    lcelda2.setLayoutParams(params);
                    lcelda2.setGravity(Gravity.CENTER);
                    TextView headCantidad = new TextView(getApplicationContext());
                    headCantidad.setText("CANTIDAD");
                    headCantidad.setTextColor(Color.WHITE);
                    headCantidad.setPadding(5, 5, 5, 5);
                    lcelda2.addView(headCantidad);
                    tbrow0.addView(lcelda2);

                    LinearLayout lcelda3 = new LinearLayout(getApplicationContext());
                    lcelda3.setBackgroundColor(Color.GRAY);
                    lcelda3.setLayoutParams(params);
                    lcelda3.setGravity(Gravity.CENTER);
                    TextView headTotal = new TextView(getApplicationContext());
                    headTotal.setText("TOTAL");
                    headTotal.setTextColor(Color.WHITE);
                    headTotal.setPadding(5, 5, 5, 5);
                    lcelda3.addView(headTotal);
                    tbrow0.addView(lcelda3);

                    LinearLayout lcelda5 = new LinearLayout(getApplicationContext());
                    lcelda5.setBackgroundColor(Color.GRAY);
                    lcelda5.setLayoutParams(params);
                    lcelda5.setGravity(Gravity.CENTER);
                    TextView headAlbaran = new TextView(getApplicationContext());
                    headAlbaran.setText("ALBARAN");
                    headAlbaran.setTextColor(Color.WHITE);
                    headAlbaran.setPadding(5, 5, 5, 5);
                    lcelda5.addView(headAlbaran);
                    tbrow0.addView(lcelda5);
                    // The header is added before the loop, so it is always the table's first row.
                    tlpedido.addView(tbrow0);

                    // Each element must be an object with the keys codigo, fecha, totalcantidad,
                    // supertotal and fichero. A missing key throws, which ends the loop and leaves
                    // only the earlier rows.
                    for (int i = 0; i < jsonPedidos.length(); i++) {
                        object = jsonPedidos.getJSONObject(i);
                        // Converting with toString lets numeric and text JSON values both display.
                        // A JSON null shows as the text "null".
                        codigo = object.get("codigo").toString();
                        fecha = object.get("fecha").toString();
                        totalCantidad = object.get("totalcantidad").toString();
                        superTotal = object.get("supertotal").toString();
                        fichero = object.get("fichero").toString();

                        TableRow tbrow = new TableRow(getApplicationContext());
                        tbrow.setBackgroundColor(Color.WHITE);
                        lLayoutRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tbrow.setLayoutParams(lLayoutRow);
                        tbrow.setPadding(1, 0, 1, 0);
                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params2.setMargins(1, 1, 1, 1);


                        // Declared final so the row's click listener can capture it for
                        // highlighting.
                        final LinearLayout cell1 = new LinearLayout(getApplicationContext());
                        cell1.setBackgroundColor(Color.GRAY);
                        cell1.setLayoutParams(params2);
                        cell1.setGravity(Gravity.CENTER);
                        TextView tvCodigoPedido = new TextView(getApplicationContext());
                        tvCodigoPedido.setText(codigo);
                        tvCodigoPedido.setTextColor(Color.WHITE);
                        tvCodigoPedido.setPadding(5, 5, 5, 5);
                        cell1.addView(tvCodigoPedido);
                        tbrow.addView(cell1);

                        final LinearLayout cell2 = new LinearLayout(getApplicationContext());
                        cell2.setBackgroundColor(Color.GRAY);
                        cell2.setLayoutParams(params2);
                        cell2.setGravity(Gravity.CENTER);
                        TextView tvFechaPedido = new TextView(getApplicationContext());
                        tvFechaPedido.setText(fecha);
                        tvFechaPedido.setTextColor(Color.WHITE);
                        tvFechaPedido.setPadding(5, 5, 5, 5);
                        cell2.addView(tvFechaPedido);
                        tbrow.addView(cell2);

                        final LinearLayout cell3 = new LinearLayout(getApplicationContext());
                        cell3.setBackgroundColor(Color.GRAY);
                        cell3.setLayoutParams(params2);
                        cell3.setGravity(Gravity.CENTER);
                        TextView tvCantidadPedido = new TextView(getApplicationContext());
                        tvCantidadPedido.setText(totalCantidad);
                        tvCantidadPedido.setTextColor(Color.WHITE);
                        tvCantidadPedido.setPadding(5, 5, 5, 5);
                        cell3.addView(tvCantidadPedido);
                        tbrow.addView(cell3);

                        final LinearLayout cell4 = new LinearLayout(getApplicationContext());
                        cell4.setBackgroundColor(Color.GRAY);
                        cell4.setLayoutParams(params2);
                        cell4.setGravity(Gravity.CENTER);
                        TextView tvPrecioPedido = new TextView(getApplicationContext());
                        // The euro sign is appended to whatever text the server sends, with no
                        // number formatting.
                        tvPrecioPedido.setText(superTotal + "€");
                        tvPrecioPedido.setTextColor(Color.WHITE);
                        tvPrecioPedido.setPadding(5, 5, 5, 5);
                        cell4.addView(tvPrecioPedido);
                        tbrow.addView(cell4);

                        final LinearLayout cell5 = new LinearLayout(getApplicationContext());
                        cell5.setBackgroundColor(Color.GRAY);
                        cell5.setLayoutParams(params2);
                        cell5.setGravity(Gravity.CENTER);
                        cell5.setPadding(0, 20, 0, 20);
                        ImageView tvPDFPedido = new ImageView(getApplicationContext());
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(60, 60);
                        lparams.gravity = Gravity.CENTER;
                        // Chooses the icon by the file name. A name containing "pendiente", for
                        // example "123_pendiente.pdf", gets the pdf_pendientes drawable; any other
                        // name gets pdf. Both drawables are found by name at runtime.
                        if(fichero.indexOf("pendiente")==-1) tvPDFPedido.setBackgroundResource(getApplicationContext().getResources().getIdentifier("pdf", "drawable", getApplicationContext().getPackageName()));
                        else tvPDFPedido.setBackgroundResource(getApplicationContext().getResources().getIdentifier("pdf_pendientes", "drawable", getApplicationContext().getPackageName()));
                        tvPDFPedido.setLayoutParams(lparams);
                        tvPDFPedido.setPadding(5, 35, 5, 5);
                        tvPDFPedido.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        cell5.addView(tvPDFPedido);
                        tbrow.addView(cell5);

                        // The loop reassigns fichero on every pass, so the listener needs its own
                        // final copy of this row's file name.
                        final String fichero_descargar = fichero;
                        // The whole row, not just the icon, starts the highlight and the download.
                        tbrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    v.startAnimation(buttonClick);

                                    // Resets the previous selection to gray before this row is
                                    // stored as the new selection. Only one row stays highlighted,
                                    // and tapping the same row again just resets and then
                                    // re-highlights it.
                                    if(cell1_aux!=null) cell1_aux.setBackgroundColor(Color.GRAY);
                                    if(cell2_aux!=null) cell2_aux.setBackgroundColor(Color.GRAY);
                                    if(cell3_aux!=null) cell3_aux.setBackgroundColor(Color.GRAY);
                                    if(cell4_aux!=null) cell4_aux.setBackgroundColor(Color.GRAY);
                                    if(cell5_aux!=null) cell5_aux.setBackgroundColor(Color.GRAY);

                                    cell1_aux = cell1;
                                    cell2_aux = cell2;
                                    cell3_aux = cell3;
                                    cell4_aux = cell4;
                                    cell5_aux = cell5;

                                    cell1.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    cell2.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    cell3.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    cell4.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    cell5.setBackgroundColor(Color.parseColor("#0ccec0"));

                                    // The network and file work runs on a new thread to keep it
                                    // off the UI thread. Each tap starts its own thread, even if
                                    // an earlier download is still running.
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // Requests the file by name under the server's
                                                // ficheros folder. The name is added exactly as it
                                                // arrived in the JSON.
                                                URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero_descargar);
                                                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                                c.setRequestMethod("GET");
                                                c.setDoOutput(false);
                                                c.connect();

                                                // Writing to this root is what the
                                                // WRITE_EXTERNAL_STORAGE request in onCreate is for.
                                                File SDCardRoot = Environment.getExternalStorageDirectory();

                                                File dirDescargas = new File(SDCardRoot + "/" + Environment.DIRECTORY_DOWNLOADS);
                                                File file = new File(dirDescargas, fichero_descargar);
                                                // Both paths are made canonical first. A name such
                                                // as "../x.pdf" resolves outside Downloads and is
                                                // refused, and the exception below turns into an
                                                // error toast. The separator is appended so that a
                                                // sibling folder whose name merely starts with
                                                // Downloads also fails the check.
                                                if (!file.getCanonicalPath().startsWith(dirDescargas.getCanonicalPath() + File.separator)) {
                                                    throw new SecurityException("Ruta de fichero no válida: " + fichero_descargar);
                                                }

                                                // Creates or overwrites a file with the same name in
                                                // Downloads.
                                                FileOutputStream fos = new FileOutputStream(file);

                                                InputStream is = c.getInputStream();

                                                byte[] buffer = new byte[1024];
                                                int len1 = 0;
                                                // Copies up to 1024 bytes per read until the stream
                                                // reports its end.
                                                while ((len1 = is.read(buffer)) > 0) {
                                                    fos.write(buffer, 0, len1);
                                                }
                                                fos.close();
                                                is.close();
                                                c.disconnect();

                                                // The read-URI flag lets the receiving viewer open
                                                // the content URI, which this app's FileProvider
                                                // grants.
                                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                // The authority must match a provider declared for
                                                // this package, and the Downloads path must be among
                                                // the paths that provider exposes; otherwise this
                                                // call throws and the error toast appears.
                                                Uri contentUri = FileProvider.getUriForFile(mispedidos.this,
                                                        "es.seltavo.repuestos.provider",
                                                        file);

                                                pdfIntent.setDataAndType(contentUri, "application/pdf");
                                                // Throws if no installed app handles
                                                // application/pdf, and that error is also reported
                                                // through the toast below.
                                                startActivity(pdfIntent);

                                            } catch (final Exception e) {
                                                e.printStackTrace();
                                                // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // The listener returns once the thread has started, and the
                                    // highlight stays even if the download later fails.
                                    t.start();

                                }catch (Exception e){
                                    // Only errors thrown before the thread starts reach this
                                    // handler, such as from the animation or highlighting.
                                    // Download errors are reported from inside the thread.
                                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Rows are appended in array order, after the header.
                        tlpedido.addView(tbrow);
                    }
                }else{
                    // Hides the table but keeps its space in the layout; onPostExecute shows
                    // layoutSinPedidos in the same cases.
                    tlPedidos.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // Drawing errors are only logged, so the user sees whatever part of the table was
                // built before the failure.
                Log.d("ERROR",e.getMessage());
            }
        }
    }
}
