/*
 * Shows the customer's shopping basket and, after an order is confirmed, links to download the
 * order files. onCreate reads the AA_CESTA_CONFIRMADA preference. When it holds a server reply,
 * onCreate lists one download button per file name in it. Otherwise it starts GetCesta, which
 * fetches the basket and builds the table through pintarCesta. Each user change (deleting a line,
 * changing a quantity, toggling warehouse pickup, confirming) runs on a plain thread, calls the
 * server or writes preferences, then starts cesta again so the screen reloads. The product popups
 * share the popupViewInfo and sReferenciaInfo fields with GetInfo and GetCars.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class cesta extends AppCompatActivity
{
    /**
     * Holds the most recent product or delete-confirmation popup. Each row click inflates a new
     * one and overwrites this field and popupView, so the dismiss handlers close whichever popup
     * the field holds when they run.
     */
    PopupWindow popupWindow;
    /**
     * Secondary popup (large image, technical info or vehicle list) opened on top of the product
     * popup. It is replaced on every open, and GetInfo and GetCars read popupViewInfo when they
     * are constructed.
     */
    PopupWindow popupWindowInfo;
    LayoutInflater layoutInflater;
    LayoutInflater layoutInflaterInfo;
    ProgressBar pbHeaderProgress;
    /**
     * One shared fade from full to half opacity, started on every tapped view as press feedback.
     * Reusing the instance restarts the same animation object on each view.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;
    /**
     * Written by GetCesta on its background thread and read in onPostExecute on the main thread.
     * Null makes the screen show the empty-basket panel.
     */
    JSONArray jsonCesta = null;
    /**
     * Written by GetInfo and read by pintarInfo. It is a field, so a failed request leaves the
     * value from any earlier request in place.
     */
    JSONArray jsonInfo = null;
    /**
     * Written by GetCars and read by pintarCars. A failed request leaves the previous value here
     * too.
     */
    JSONArray jsonCars = null;
    /**
     * Customer code loaded from AA_CODIGO in onCreate, or empty when none is saved. It is sent
     * with every add and delete request.
     */
    String sCodigo_cliente = "";
    general oGeneral;
    View popupView;
    View popupViewInfo;
    /**
     * Product reference that the info and vehicle tasks send as ref. It must be set before the
     * task runs in the background.
     */
    String sReferenciaInfo="";
    /**
     * Either "S" when warehouse pickup without shipping is chosen, or "" otherwise. It is read
     * once in onCreate and sent with both the basket load and the confirmation. The pickup
     * checkbox rewrites the preference and restarts the screen to change it.
     */
    String sin_portes = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cesta);

        // Loaded from the app assets once per screen. fuenteTitulo styles buttons and fuenteNormal
        // styles labels in the popups and download buttons.
        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        pbHeaderProgress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        // Stays visible until one branch below finishes: the confirmed branch hides it straight
        // away, and the basket branch hides it in GetCesta.onPostExecute.
        pbHeaderProgress.setVisibility(View.VISIBLE);

        TextView lblTitulo = (TextView) findViewById(R.id.lblTitulo);

        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to an empty string when no customer code has been stored.
        sCodigo_cliente = preferencias.getString("AA_CODIGO", "");

        oGeneral = new general(getApplicationContext());

        final NavigationView nav_view_content = (NavigationView) findViewById(R.id.navview);
        View headerView = nav_view_content.getHeaderView(0);

        oGeneral.putName(headerView);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navview);
        // Marks the second drawer menu item as the checked one.
        nav_view_content.getMenu().getItem(1).setChecked(true);

        ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);

        imageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the end edge, which is the right side in left-to-right
                // layouts.
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Menu handling is delegated to oGeneral.menu, and its boolean is returned as the
                // handled flag.
                return oGeneral.menu(menuItem, drawerLayout);
            }
        });

        // Holds the reply of a confirmation, written by the confirm button's thread just before it
        // restarts this screen. A non-empty value selects the download list instead of the basket.
        String sCestaConfirmada = preferencias.getString("AA_CESTA_CONFIRMADA", "");
        sin_portes = preferencias.getString("AA_SIN_PORTE", "");

        LinearLayout layoutCestaConfirmada = (LinearLayout) findViewById(R.id.layoutCestaConfirmada);

        // Only a non-empty confirmation reply shows the download area. An empty or missing
        // preference falls to the basket branch.
        if(!sCestaConfirmada.equals(""))
        {
            layoutCestaConfirmada.setVisibility(View.VISIBLE);

            // Clears the reply at once so the next opening of the screen shows the basket instead
            // of the same downloads. commit writes synchronously before the list is built.
            SharedPreferences.Editor edit = preferencias.edit();
            edit.putString("AA_CESTA_CONFIRMADA", "");
            edit.commit();

            // Splits the reply into file names. "a.pdf###b.pdf###" gives ["a.pdf", "b.pdf"],
            // because String.split drops trailing empty strings, while "###a.pdf" gives ["",
            // "a.pdf"], whose empty part the loop skips.
            String[] parts = sCestaConfirmada.split("###");

            if(!parts.equals("###"))
            {
                for (int r = 0; r < parts.length; r++)
                {
                    // A final copy, so the click listener and its download thread can capture this
                    // file name.
                    final String sFichero=parts[r];

                    if(!parts[r].equals(""))
                    {
                        // One vertical block per file, with 40 px top padding to separate
                        // consecutive buttons, holding a single tappable text.
                        LinearLayout layoutPedido = new LinearLayout(getApplicationContext());

                        LinearLayout.LayoutParams newTextViewParams = newTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutPedido.setLayoutParams(newTextViewParams);
                        layoutPedido.setOrientation(LinearLayout.VERTICAL);
                        layoutPedido.setPadding(0, 40, 0,0);
                        layoutPedido.setGravity(Gravity.CENTER);

                        TextView txtDescargar = new TextView(getApplicationContext());

                        newTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        txtDescargar.setLayoutParams(newTextViewParams);
                        txtDescargar.setText("DESCARGAR PEDIDO");
                        txtDescargar.setGravity(Gravity.CENTER);
                        txtDescargar.setTextColor(Color.parseColor("#414141"));
                        txtDescargar.setBackgroundColor(Color.parseColor("#e7e7e7"));
                        txtDescargar.setTextSize(18);
                        txtDescargar.setPadding(0, 10, 0, 10);
                        txtDescargar.setTypeface(fuenteNormal);

                        // Tapping downloads the file and opens it. The network work runs on a new
                        // thread because Android rejects network calls on the main thread.
                        txtDescargar.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try {
                                    v.startAnimation(buttonClick);

                                    Thread thread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            try {
                                                File rootPath = Environment.getExternalStorageDirectory();
                                                // The target is the Downloads folder under the
                                                // external storage root, and the saved file keeps
                                                // the server's name.
                                                String PATH = rootPath + "/" + Environment.DIRECTORY_DOWNLOADS;
                                                File dir = new File(PATH);
                                                File file = new File(dir, sFichero);
                                                // Compares canonical paths, so a name that resolves
                                                // outside Downloads (for example through ".."
                                                // segments) returns without downloading. The
                                                // appended separator also rejects sibling folders
                                                // whose names only start with the same text.
                                                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                                    return;
                                                }
                                                // The URL is oGeneral.SERVIDOR, then "ficheros/",
                                                // then the file name exactly as it came in the
                                                // reply.
                                                URL url = new URL(oGeneral.SERVIDOR+"ficheros/" + sFichero);
                                                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                                c.setRequestMethod("GET");
                                                c.setDoOutput(false);
                                                c.connect();
                                                // The file is opened only after the connection is
                                                // made. An HTTP error status makes getInputStream
                                                // throw, which lands in the catch below.
                                                FileOutputStream fos = new FileOutputStream(file);

                                                InputStream is = c.getInputStream();

                                                byte[] buffer = new byte[1024];
                                                int len1 = 0;
                                                // Copies in 1 KB chunks until read returns -1 at the
                                                // end of the stream.
                                                while ((len1 = is.read(buffer)) > 0) {
                                                    fos.write(buffer, 0, len1);
                                                }
                                                fos.close();
                                                is.close();
                                                c.disconnect();

                                                // Hands the file to a viewer through a content URI
                                                // from the app's FileProvider authority.
                                                // FLAG_GRANT_READ_URI_PERMISSION lets that app read
                                                // it. If no app handles application/pdf,
                                                // startActivity throws and the Toast below reports
                                                // it.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                Uri contentUri = FileProvider.getUriForFile(cesta.this, "es.seltavo.repuestos.provider", file);
                                                intent.setDataAndType(contentUri, "application/pdf");
                                                startActivity(intent);
                                            }
                                            catch(Exception e)
                                            {
                                                // Any failure in the download or the viewer launch
                                                // is printed and shown. The Toast in the outer catch
                                                // covers only errors raised while starting the
                                                // thread, not errors inside it.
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
                                    thread.start();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        layoutPedido.addView(txtDescargar);

                        layoutCestaConfirmada.addView(layoutPedido);
                    }
                }
            }
            // This branch makes no server call, so the progress bar is hidden as soon as the
            // buttons exist.
            pbHeaderProgress.setVisibility(View.GONE);
        }
        else
        {
            // The download area is hidden, and the basket is fetched asynchronously. The progress
            // bar stays on until GetCesta finishes.
            layoutCestaConfirmada.setVisibility(View.GONE);

            new GetCesta().execute();
        }
    }

    /**
     * Confirms the basket as an order and returns the server's reply, or null when anything
     * throws. Its only shown caller is the confirm button's worker thread, which stores the result
     * as AA_CESTA_CONFIRMADA. It reads the observations field from that worker thread.
     */
    public String confirmarDatosCesta()
    {
        try
        {
            EditText txtObservaciones = (EditText)findViewById(R.id.txtObservaciones);

            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String data;
            // Builds a form body such as
            // codigo_cliente=123&tipo_precio=...&sin_portes=S&observaciones=Hola+mundo. Only the
            // observations go through URLEncoder, which turns spaces into + and other characters
            // into UTF-8 percent escapes.
            data = "codigo_cliente=" +  preferencias.getString("AA_CODIGO","") + "&tipo_precio=" + preferencias.getString("AA_PRECIO","") + "&tipo_cliente=" + preferencias.getString("AA_TIPO_CLIENTE","") + "&provincia=" + preferencias.getString("AA_PROVINCIA","")+ "&sin_portes=" + sin_portes + "&observaciones=" + URLEncoder.encode(txtObservaciones.getText().toString(), "UTF-8");

            // Returned unchanged. onCreate later splits it on "###" into downloadable file names.
            String sCodigoPedido = oGeneral.excutePost("app/confirmarProductoCesta/", data);

           return sCodigoPedido;
        }
        catch (Exception error)
        {
            // Se llama desde un hilo de trabajo: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Reached only after the catch. Storing null through SharedPreferences.Editor.putString
        // removes the key, so the restarted screen shows the basket again.
        return null;
    }

    /**
     * Sends a new quantity for one basket product and returns the server's reply, or null on any
     * exception. A null argument makes URLEncoder.encode throw, which the catch also handles. Its
     * shown caller ignores the result and reloads the screen.
     */
    public String enviarDatosCesta(String sCodigo_cliente, String sCodigo, String sCantidad,String sStock, String sPendientes)
    {
        try
        {
            String data;
            data = "codigo_cliente="
                    + URLEncoder.encode(sCodigo_cliente, "UTF-8")
                    + "&codigo_producto=" + URLEncoder.encode(sCodigo, "UTF-8");

            // Every value is encoded. Quantity "12", stock "null" and pending "S" produce
            // cantidad=12&stock=null&pendientes=S.
            data += "&cantidad="
                    + URLEncoder.encode(sCantidad, "UTF-8") + "&stock="
                    + URLEncoder.encode(sStock, "UTF-8") + "&pendientes="
                    + URLEncoder.encode(sPendientes, "UTF-8");

            return oGeneral.excutePost("app/anadirProductoCesta/", data);
        }
        catch (Exception error)
        {
            // Se llama desde un hilo de trabajo: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        return null;
    }

    /**
     * Removes one product line from the customer's basket and returns the server's reply, or null
     * on any exception. Its shown caller is the delete confirmation's worker thread, which ignores
     * the result and reloads the screen.
     */
    public String borrarDatosCesta(String sCodigo_cliente, String sCodigo_producto)
    {
        try
        {
            String data = "";

            data += "codigo_cliente="
                    + URLEncoder.encode(sCodigo_cliente, "UTF-8")
                    + "&codigo_producto=" + URLEncoder.encode(sCodigo_producto, "UTF-8");

            return oGeneral.excutePost("app/borrarProductoCesta/", data);
        }
        catch (Exception error)
        {
            // Se llama desde un hilo de trabajo: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        return null;
    }

    /**
     * Loads one image from a URL on AsyncTask's background thread and shows it in the ImageView
     * given at construction.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage)
        {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls)
        {
            // Only the first URL is used, and every shown call passes exactly one.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try
            {
                InputStream in = new java.net.URL(urldisplay).openStream();
                // decodeStream returns null for data it cannot decode. A failure to open the
                // stream also leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. A null result clears the image, but the view is still made
         * visible.
         */
        protected void onPostExecute(Bitmap result)
        {
            try
            {
                bmImage.setImageBitmap(result);
                bmImage.setVisibility(View.VISIBLE);
            }
            catch(Exception e)
            {
                Log.e("Error", e.getMessage());
            }
        }
    }

    /**
     * A spinner entry pairing a value with a label. ArrayAdapter displays toString, so the label
     * is what the user sees and what getSelectedItem().toString() returns. Every entry built in
     * this file uses the same number text for both, such as ("3", "3").
     */
    public class ObjetosClase
    {
        String id;
        String nombre;

        public ObjetosClase(String id, String name)
        {
            this.id = id;
            this.nombre = name;
        }

        public String toString()
        {
            return nombre;
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * Loads the vehicle list for sReferenciaInfo into jsonCars and paints it in popupViewInfo.
     * That popup must be inflated before this task is created.
     */
    private class GetCars extends AsyncTask<Void, Void, Void>
    {
        /**
         * Evaluated when the task is constructed on the calling thread. The progress bar captured
         * here belongs to the popup open at that moment.
         */
        ProgressBar pbHeaderProgress2 = (ProgressBar) popupViewInfo.findViewById(R.id.pbHeaderProgressInfo);

        /**
         * The request is wrapped so any exception is swallowed. jsonCars is then not reassigned
         * and keeps its earlier value, which is null on the first run.
         */
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                String data;
                data = "ref=" + URLEncoder.encode(sReferenciaInfo, "UTF-8");

                jsonCars = oGeneral.loadData("app/coches",data);
            }
            catch (Exception error)
            {

            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            try
            {
                // Paints the rows first, then sets visibility. Null shows the no-info panel and
                // hides the vehicle header, while any array, even an empty one, shows the header.
                pintarCars(jsonCars);

                LinearLayout layoutSinInfo = (LinearLayout) popupViewInfo.findViewById(R.id.layoutSinInfo);

                TableRow tableRowTitulo = (TableRow) popupViewInfo.findViewById(R.id.tableRowTituloCar);

                if(jsonCars == null)
                {
                    tableRowTitulo.setVisibility(View.GONE);
                    layoutSinInfo.setVisibility(View.VISIBLE);
                }
                else
                {
                    tableRowTitulo.setVisibility(View.VISIBLE);
                    layoutSinInfo.setVisibility(View.GONE);
                }

                // popup_info is also used by GetInfo, so its info header is hidden while vehicles
                // are shown.
                tableRowTitulo = (TableRow) popupViewInfo.findViewById(R.id.tableRowTituloInfo);
                tableRowTitulo.setVisibility(View.GONE);

                pbHeaderProgress2.setVisibility(View.GONE);
            }
            catch(Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }

        /**
         * Appends one row per vehicle to tableInfo. The three gray cells hold the manufacturer,
         * the model, and the description with "desde / hasta" on a second line. A missing key
         * makes get throw, and the catch stops the remaining rows.
         */
        private void pintarCars(JSONArray jsonArray)
        {
            try
            {
                if(jsonArray!=null)
                {
                    if(jsonArray.length() > 0)
                    {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        LinearLayout content = new LinearLayout(getApplicationContext());
                        LinearLayout.LayoutParams newTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        content.setLayoutParams(newTextViewParams);
                        content.setOrientation(LinearLayout.VERTICAL);
                        content.setPadding(0, 10, 0, 10);
                        content.setGravity(Gravity.CENTER);

                        TableLayout oTable = (TableLayout) popupViewInfo.findViewById(R.id.tableInfo);
                        // Keeps the three columns from shrinking below their content width.
                        oTable.setColumnShrinkable(0, false);
                        oTable.setColumnShrinkable(1, false);
                        oTable.setColumnShrinkable(2, false);

                        for (int x = 0; x < jsonArray.length(); x++)
                        {
                            String fabricante = "";
                            String modelo = "";
                            String descripcion = "";
                            String desde = "";
                            String hasta = "";

                            JSONObject jsonObj = jsonArray.getJSONObject(x);

                            fabricante = jsonObj.get("fabricante").toString();
                            modelo = jsonObj.get("modelo").toString();
                            descripcion = jsonObj.get("descripcion").toString();
                            desde = jsonObj.get("desde").toString();
                            hasta = jsonObj.get("hasta").toString();

                            // JSONObject.NULL prints as "null", so such values are blanked before
                            // display.
                            if(fabricante.equals("null")) fabricante="";
                            if(modelo.equals("null")) modelo="";
                            if(descripcion.equals("null")) descripcion="";
                            if(desde.equals("null")) desde="";
                            if(hasta.equals("null")) hasta="";

                            TableRow fila = new TableRow(getApplicationContext());
                            fila.setBackgroundColor(Color.WHITE);
                            fila.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                            fila.setPadding(1, 0, 1, 0);

                            // One params object with 1 px margins serves every cell in the row.
                            // Gray cells on the white row background then show thin white grid
                            // lines.
                            TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                            params.setMargins(1,1,1,1);

                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            layout.setBackgroundColor(Color.GRAY);
                            layout.setLayoutParams(params);
                            TextView oTextBox = new TextView(getApplicationContext());
                            oTextBox.setText(fabricante);
                            oTextBox.setTextColor(Color.WHITE);
                            oTextBox.setPadding(5, 5, 5, 5);
                            layout.addView(oTextBox);
                            fila.addView(layout);

                            layout = new LinearLayout(getApplicationContext());
                            layout.setBackgroundColor(Color.GRAY);
                            layout.setLayoutParams(params);
                            oTextBox = new TextView(getApplicationContext());
                            oTextBox.setText(modelo);
                            oTextBox.setTextColor(Color.WHITE);
                            oTextBox.setPadding(5, 5, 5, 5);
                            layout.addView(oTextBox);
                            fila.addView(layout);

                            layout = new LinearLayout(getApplicationContext());
                            layout.setBackgroundColor(Color.GRAY);
                            layout.setLayoutParams(params);
                            oTextBox = new TextView(getApplicationContext());
                            // Puts the year range on a second line, for example "Sedan\r\n2005 /
                            // 2010". Blank values still leave the " / " separator.
                            oTextBox.setText(descripcion + "\r\n" + desde + " / " + hasta);
                            oTextBox.setTextColor(Color.WHITE);
                            oTextBox.setPadding(5, 5, 5, 5);
                            layout.addView(oTextBox);
                            fila.addView(layout);

                            oTable.addView(fila);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }
    }

    /**
     * Loads the technical info for sReferenciaInfo into jsonInfo and paints it in popupViewInfo.
     * That popup must be inflated before this task is created.
     */
    private class GetInfo extends AsyncTask<Void, Void, Void>
    {
        ProgressBar pbHeaderProgress2 = (ProgressBar) popupViewInfo.findViewById(R.id.pbHeaderProgressInfo);

        /**
         * Exceptions are swallowed here as well, leaving jsonInfo with its previous value.
         */
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                String data;
                data = "ref=" + URLEncoder.encode(sReferenciaInfo, "UTF-8");

                jsonInfo = oGeneral.loadData("app/info",data);
            }
            catch (Exception error)
            {

            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            try
            {
                // Null shows the no-info panel. A non-null array, even an empty one, shows the
                // info header above whatever rows were painted.
                pintarInfo(jsonInfo);

                LinearLayout layoutSinInfo = (LinearLayout) popupViewInfo.findViewById(R.id.layoutSinInfo);

                TableRow tableRowTitulo = (TableRow) popupViewInfo.findViewById(R.id.tableRowTituloInfo);

                if(jsonInfo == null)
                {
                    tableRowTitulo.setVisibility(View.GONE);
                    layoutSinInfo.setVisibility(View.VISIBLE);
                }
                else
                {
                    tableRowTitulo.setVisibility(View.VISIBLE);
                    layoutSinInfo.setVisibility(View.GONE);
                }

                // The vehicle header of the shared popup_info layout is hidden while technical
                // info is shown.
                tableRowTitulo = (TableRow) popupViewInfo.findViewById(R.id.tableRowTituloCar);
                tableRowTitulo.setVisibility(View.GONE);

                pbHeaderProgress2.setVisibility(View.GONE);
            }
            catch(Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }

        /**
         * Appends one two-cell row per entry to tableInfo, holding the criterion and its value,
         * with "null" values blanked. A missing key throws and the catch stops the rest.
         */
        private void pintarInfo(JSONArray jsonArray)
        {
            try
            {
                if(jsonArray!=null)
                {
                    if(jsonArray.length() > 0)
                    {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        LinearLayout content = new LinearLayout(getApplicationContext());
                        LinearLayout.LayoutParams newTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        content.setLayoutParams(newTextViewParams);
                        content.setOrientation(LinearLayout.VERTICAL);
                        content.setPadding(0, 10, 0, 10);
                        content.setGravity(Gravity.CENTER);

                        TableLayout oTable = (TableLayout) popupViewInfo.findViewById(R.id.tableInfo);
                        // Only the two used columns are made non-shrinkable.
                        oTable.setColumnShrinkable(0, false);
                        oTable.setColumnShrinkable(1, false);

                        for (int x = 0; x < jsonArray.length(); x++)
                        {
                            String criterio = "";
                            String valor = "";

                            JSONObject jsonObj = jsonArray.getJSONObject(x);

                            criterio = jsonObj.get("criterio").toString();
                            valor = jsonObj.get("valor").toString();

                            if(criterio.equals("null")) criterio="";
                            if(valor.equals("null")) valor="";

                            TableRow fila = new TableRow(getApplicationContext());
                            fila.setBackgroundColor(Color.WHITE);
                            fila.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                            fila.setPadding(1, 0, 1, 0);

                            TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                            params.setMargins(1,1,1,1);

                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            layout.setBackgroundColor(Color.GRAY);
                            layout.setLayoutParams(params);
                            TextView oTextBox = new TextView(getApplicationContext());
                            oTextBox.setText(criterio);
                            oTextBox.setTextColor(Color.WHITE);
                            oTextBox.setPadding(5, 5, 5, 5);
                            layout.addView(oTextBox);
                            fila.addView(layout);

                            layout = new LinearLayout(getApplicationContext());
                            layout.setBackgroundColor(Color.GRAY);
                            layout.setLayoutParams(params);
                            oTextBox = new TextView(getApplicationContext());
                            oTextBox.setText(valor);
                            oTextBox.setTextColor(Color.WHITE);
                            oTextBox.setPadding(5, 5, 5, 5);
                            layout.addView(oTextBox);
                            fila.addView(layout);

                            oTable.addView(fila);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }
    }

    /**
     * Fetches the basket and its totals in the background, then rebuilds table_cesta on the main
     * thread.
     */
    private class GetCesta extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... arg0)
        {
            String data;

            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Sends the same customer fields as the confirmation plus the current sin_portes, so
            // the server can price shipping by the pickup choice.
            data = "codigo_cliente=" + preferencias.getString("AA_CODIGO","") + "&tipo_precio=" + preferencias.getString("AA_PRECIO","") + "&tipo_cliente=" + preferencias.getString("AA_TIPO_CLIENTE","") + "&provincia=" + preferencias.getString("AA_PROVINCIA","")+ "&sin_portes=" + sin_portes;

            jsonCesta = oGeneral.loadData("app/getCesta",data);

            return null;
        }

        protected void onPostExecute(Void result)
        {
            try
            {
                TableLayout table_cesta = (TableLayout) findViewById(R.id.table_cesta);
                EditText txtObservaciones = (EditText)findViewById(R.id.txtObservaciones);
                Button btnConfirmar = (Button)findViewById(R.id.btnConfirmar);

                // Clears any earlier rows so the table never holds duplicates.
                table_cesta.removeAllViews();

                pintarCesta(jsonCesta, table_cesta);

                LinearLayout layoutSinPedidos = (LinearLayout) findViewById(R.id.layoutSinPedidos);

                // Null shows the empty-basket panel and hides the observations and confirm button.
                // A non-null reply shows them even when the item list is empty, and in that case
                // pintarCesta hides the table.
                if(jsonCesta == null)
                {
                    layoutSinPedidos.setVisibility(View.VISIBLE);
                    txtObservaciones.setVisibility(View.GONE);
                    btnConfirmar.setVisibility(View.GONE);
                }
                else
                {
                    layoutSinPedidos.setVisibility(View.GONE);
                    txtObservaciones.setVisibility(View.VISIBLE);
                    btnConfirmar.setVisibility(View.VISIBLE);
                }

                pbHeaderProgress.setVisibility(View.GONE);
            }
            catch(Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }

        /**
         * Reads a reply whose element 0 is the array of products and whose elements 1 to 6 are
         * totals. It builds a header row, then for each product a name row, a clickable price row,
         * an optional pending notice and a spacer. After that come the totals, the pickup checkbox
         * and the confirm listener.
         */
        private void pintarCesta(JSONArray jsonArray, TableLayout tl)
        {
            if(jsonArray == null) return;

            try
            {
                // Throws when element 0 is not an array. The catch at the end logs the error and
                // leaves the table as built so far.
                JSONArray jsonArrayCesta = jsonArray.getJSONArray(0);

                if(jsonArrayCesta!=null)
                {
                    if(jsonArrayCesta.length() > 0)
                    {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        int iPrecioCero=0;
                        String precio_descuento ="";

                        // The discount layout is decided from the first product alone and applied
                        // to every row. "0.00" sets iPrecioCero to 1, giving three columns:
                        // Precio, Cantidad, Total. "10" keeps it 0, giving five: Precio,
                        // Descuento, Neto, Cantidad, Total.
                        precio_descuento = jsonArrayCesta.getJSONObject(0).get("precio_descuento").toString();

                        if (precio_descuento.equals("") || precio_descuento.equals("0") || precio_descuento.equals("0.00") || precio_descuento.equals("null"))
                        {
                            iPrecioCero=1;
                        }

                        TableLayout oTable = (TableLayout) findViewById(R.id.table_cesta);

                        TableRow fila2 = new TableRow(getApplicationContext());
                        fila2.setBackgroundColor(Color.WHITE);
                        fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                        fila2.setPadding(1, 0, 1, 0);

                        TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                        params.setMargins(1,1,1,1);

                        LinearLayout layout2 = new LinearLayout(getApplicationContext());
                        layout2.setBackgroundColor(Color.GRAY);
                        layout2.setLayoutParams(params);
                        layout2.setGravity(Gravity.CENTER);
                        TextView oTextBox2 = new TextView(getApplicationContext());
                        oTextBox2.setText("Precio");
                        oTextBox2.setTextColor(Color.WHITE);
                        oTextBox2.setPadding(10, 10, 10, 10);
                        layout2.addView(oTextBox2);
                        fila2.addView(layout2);

                        // Descuento and Neto headers appear only when the first product carries a
                        // real discount.
                        if(iPrecioCero==0)
                        {
                            layout2 = new LinearLayout(getApplicationContext());
                            layout2.setBackgroundColor(Color.GRAY);
                            layout2.setLayoutParams(params);
                            layout2.setGravity(Gravity.CENTER);
                            oTextBox2 = new TextView(getApplicationContext());
                            oTextBox2.setText("Descuento");
                            oTextBox2.setTextColor(Color.WHITE);
                            oTextBox2.setPadding(10, 10, 10, 10);
                            layout2.addView(oTextBox2);
                            fila2.addView(layout2);

                            layout2 = new LinearLayout(getApplicationContext());
                            layout2.setBackgroundColor(Color.GRAY);
                            layout2.setLayoutParams(params);
                            layout2.setGravity(Gravity.CENTER);
                            oTextBox2 = new TextView(getApplicationContext());
                            oTextBox2.setText("Neto");
                            oTextBox2.setTextColor(Color.WHITE);
                            oTextBox2.setPadding(10, 10, 10, 10);
                            layout2.addView(oTextBox2);
                            fila2.addView(layout2);
                        }

                        layout2 = new LinearLayout(getApplicationContext());
                        layout2.setBackgroundColor(Color.GRAY);
                        layout2.setLayoutParams(params);
                        layout2.setGravity(Gravity.CENTER);
                        oTextBox2 = new TextView(getApplicationContext());
                        oTextBox2.setText("Cantidad");
                        oTextBox2.setTextColor(Color.WHITE);
                        oTextBox2.setPadding(10, 10, 10, 10);
                        layout2.addView(oTextBox2);
                        fila2.addView(layout2);

                        layout2 = new LinearLayout(getApplicationContext());
                        layout2.setBackgroundColor(Color.GRAY);
                        layout2.setLayoutParams(params);
                        layout2.setGravity(Gravity.CENTER);
                        oTextBox2 = new TextView(getApplicationContext());
                        oTextBox2.setText("Total");
                        oTextBox2.setTextColor(Color.WHITE);
                        oTextBox2.setPadding(10, 10, 10, 10);
                        layout2.addView(oTextBox2);
                        fila2.addView(layout2);

                        oTable.addView(fila2);

                        // A 20 px tall spacer row holding an empty text, separating the header
                        // from the first product.
                        fila2 = new TableRow(getApplicationContext());
                        fila2.setBackgroundColor(Color.WHITE);
                        fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 20) );

                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                        if(iPrecioCero==0)
                        {
                            params2.span = 5;
                        }
                        else
                        {
                            params2.span = 3;
                        }

                        layout2 = new LinearLayout(getApplicationContext());
                        oTextBox2 = new TextView(getApplicationContext());

                        layout2.addView(oTextBox2);
                        fila2.addView(layout2);

                        oTable.addView(fila2);

                        for (int x = 0; x < jsonArrayCesta.length(); x++)
                        {
                            JSONObject jsonObj = jsonArrayCesta.getJSONObject(x);

                            // Each field is read with get, so a missing key throws and ends
                            // painting. Null JSON values arrive as the text "null".
                            final String codigo_producto = jsonObj.get("codigo").toString();
                            final String referencia = jsonObj.get("referencia").toString();
                            final String nombre_producto = jsonObj.get("nombre").toString();
                            final String precio = jsonObj.get("precio").toString();
                            // Reassigned per product, so the Descuento cell shows each product's
                            // own value even though the column layout follows the first product.
                            precio_descuento = jsonObj.get("precio_descuento").toString();
                            String precio_neto = jsonObj.get("precio_neto").toString();
                            final String cantidad = jsonObj.get("cantidad").toString();
                            String total = jsonObj.get("total").toString();
                            String pendientes = jsonObj.get("pendientes").toString();
                            final String imagen_categoria = jsonObj.get("imagen_categoria").toString();
                            final String foto = jsonObj.get("foto").toString();
                            final String stock = jsonObj.get("stock").toString();

                            fila2 = new TableRow(getApplicationContext());
                            fila2.setBackgroundColor(Color.WHITE);
                            fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                            fila2.setPadding(1, 0, 1, 0);

                            // The name cell fills its row. Its span is set further down, on this
                            // same params object, so the name stretches across all five or three
                            // columns.
                            TableRow.LayoutParams paramsNombre = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

                            paramsNombre.setMargins(1,1,1,1);

                            LinearLayout layout3 = new LinearLayout(getApplicationContext());
                            layout3.setBackgroundColor(Color.GRAY);
                            layout3.setLayoutParams(paramsNombre);
                            layout3.setGravity(Gravity.LEFT);

                            // A 50 px square delete icon, vertically centred, left of the product
                            // name.
                            ImageView imgBorrar = new ImageView(getApplicationContext());

                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(50, 50);
                            param.setMargins(10, 10, 10, 10);
                            param.gravity = Gravity.CENTER_VERTICAL;

                            imgBorrar.setBackgroundResource(R.drawable.borrar);
                            imgBorrar.setLayoutParams(param);
                            imgBorrar.setPadding(0, 0, 0, 0);
                            imgBorrar.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            layout3.addView(imgBorrar);

                            // Deleting asks for confirmation in a full-screen popup. Only the yes
                            // button sends the delete request.
                            imgBorrar.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        v.startAnimation(buttonClick);

                                        // Each tap inflates a fresh popup and replaces popupView
                                        // and popupWindow.
                                        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                                        popupView = layoutInflater.inflate(R.layout.popup_confirmar, null);
                                        // The final true makes the popup focusable, so it receives
                                        // key input such as back.
                                        popupWindow = new PopupWindow(popupView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, true);

                                        TextView lblDescripcion = (TextView) popupView.findViewById(R.id.lblDescripcion);
                                        Button btnSalirNo = (Button) popupView.findViewById(R.id.btnSalirNo);
                                        Button btnSalirSi = (Button) popupView.findViewById(R.id.btnSalirSi);

                                        lblDescripcion.setTypeface(fuenteNormal);
                                        btnSalirNo.setTypeface(fuenteTitulo);
                                        btnSalirSi.setTypeface(fuenteTitulo);

                                        btnSalirNo.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                v.startAnimation(buttonClick);
                                                popupWindow.dismiss();
                                            }
                                        });

                                        btnSalirSi.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                v.startAnimation(buttonClick);

                                                Thread thread = new Thread(new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        // Uses the activity's customer code and the product
                                                        // code captured for this row.
                                                        String sCodigo_cliente= cesta.this.sCodigo_cliente;
                                                        String sCodigo= codigo_producto;

                                                        // The reply is not checked. The screen restarts
                                                        // whether the delete succeeded or not.
                                                        String sResultado = borrarDatosCesta(sCodigo_cliente, sCodigo);

                                                        // Starts a new cesta instance, which runs onCreate
                                                        // again and fetches the updated basket.
                                                        Intent intent = new Intent(getApplicationContext(), cesta.class);
                                                        startActivity(intent);
                                                    }
                                                });

                                                thread.start();

                                                // Closes the popup right after starting the thread,
                                                // without waiting for the request.
                                                popupWindow.dismiss();
                                            }
                                        });

                                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                                    }
                                    catch(Exception e)
                                    {
                                        Toast.makeText(getApplicationContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            // The name line shows "reference - name" in bold.
                            TextView oTextBox3 = new TextView(getApplicationContext());
                            oTextBox3.setText(referencia + " - " + nombre_producto);
                            oTextBox3.setTextColor(Color.WHITE);
                            oTextBox3.setTextSize(15);
                            oTextBox3.setTypeface(null, Typeface.BOLD);
                            oTextBox3.setPadding(10, 15, 10, 15);
                            layout3.addView(oTextBox3);

                            fila2.addView(layout3);

                            oTable.addView(fila2);

                            fila2 = new TableRow(getApplicationContext());
                            fila2.setBackgroundColor(Color.WHITE);
                            fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                            fila2.setPadding(1, 0, 1, 0);

                            TableRow.LayoutParams params3 = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                            params3.setMargins(1,1,1,1);

                            // Sets the span of the name cell in the row above, to five columns
                            // with discounts or three without.
                            if(iPrecioCero==0)
                            {
                                paramsNombre.span = 5;
                            }
                            else
                            {
                                paramsNombre.span = 3;
                            }

                            // Price-row cells use params3: content width, full height, 1 px
                            // margins.
                            layout3 = new LinearLayout(getApplicationContext());
                            layout3.setBackgroundColor(Color.GRAY);
                            layout3.setLayoutParams(params3);
                            layout3.setGravity(Gravity.CENTER);
                            oTextBox3 = new TextView(getApplicationContext());
                            // Prices, percentages and totals are shown exactly as the server sent
                            // them, with " €" or " %" appended.
                            oTextBox3.setText(precio + " €");
                            oTextBox3.setTextColor(Color.WHITE);
                            oTextBox3.setTextSize(14);
                            oTextBox3.setPadding(10, 10, 10, 10);
                            layout3.addView(oTextBox3);
                            fila2.addView(layout3);

                            if(iPrecioCero==0)
                            {
                                layout3 = new LinearLayout(getApplicationContext());
                                layout3.setBackgroundColor(Color.GRAY);
                                layout3.setLayoutParams(params3);
                                layout3.setGravity(Gravity.CENTER);
                                oTextBox3 = new TextView(getApplicationContext());
                                oTextBox3.setText(precio_descuento + " %");
                                oTextBox3.setTextColor(Color.WHITE);
                                oTextBox3.setTextSize(14);
                                oTextBox3.setPadding(10, 10, 10, 10);
                                layout3.addView(oTextBox3);
                                fila2.addView(layout3);

                                layout3 = new LinearLayout(getApplicationContext());
                                layout3.setBackgroundColor(Color.GRAY);
                                layout3.setLayoutParams(params3);
                                layout3.setGravity(Gravity.CENTER);
                                oTextBox3 = new TextView(getApplicationContext());
                                oTextBox3.setText(precio_neto + " €");
                                oTextBox3.setTextColor(Color.WHITE);
                                oTextBox3.setTextSize(14);
                                oTextBox3.setPadding(10, 10, 10, 10);
                                layout3.addView(oTextBox3);
                                fila2.addView(layout3);
                            }

                            layout3 = new LinearLayout(getApplicationContext());
                            layout3.setBackgroundColor(Color.GRAY);
                            layout3.setLayoutParams(params3);
                            layout3.setGravity(Gravity.CENTER);
                            oTextBox3 = new TextView(getApplicationContext());
                            oTextBox3.setText(cantidad);
                            oTextBox3.setTextColor(Color.WHITE);
                            oTextBox3.setTextSize(14);
                            oTextBox3.setPadding(10, 10, 10, 10);
                            layout3.addView(oTextBox3);
                            fila2.addView(layout3);

                            layout3 = new LinearLayout(getApplicationContext());
                            layout3.setBackgroundColor(Color.GRAY);
                            layout3.setLayoutParams(params3);
                            layout3.setGravity(Gravity.CENTER);
                            oTextBox3 = new TextView(getApplicationContext());
                            oTextBox3.setText(total + " €");
                            oTextBox3.setTextColor(Color.WHITE);
                            oTextBox3.setTextSize(14);
                            oTextBox3.setPadding(10, 10, 10, 10);
                            layout3.addView(oTextBox3);
                            fila2.addView(layout3);

                            // Final copies so the popup listeners below can capture this product's
                            // values.
                            final String foto_referencia = foto;
                            final String foto_referencia_categoria = imagen_categoria;
                            final String titulo_producto = referencia.toString() + " - " + nombre_producto.toString();
                            final String cantidad_producto = cantidad;
                            final String ref_producto = referencia.toString();
                            final String precio_producto = precio.toString();
                            final String pendiente_actual = pendientes;
                            final String stock_actual = stock;

                            // Tapping the price row opens the product popup. It shows the image,
                            // price and quantity spinner, and has buttons to modify the quantity,
                            // view technical info and view compatible vehicles.
                            fila2.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        v.startAnimation(buttonClick);

                                        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                                        popupView = layoutInflater.inflate(R.layout.popup_producto, null);
                                        popupWindow = new PopupWindow(popupView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);

                                        TextView lblReferencia = (TextView) popupView.findViewById(R.id.lblReferencia);

                                        lblReferencia.setText(ref_producto);

                                        TextView lblDescripcion = (TextView) popupView.findViewById(R.id.lblDescripcion);

                                        // An empty or "null" name leaves the label with its layout
                                        // text.
                                        if(!nombre_producto.equals("") && !nombre_producto.equals("null"))
                                        {
                                            lblDescripcion.setText(nombre_producto);
                                        }

                                        TextView lblPrecio = (TextView) popupView.findViewById(R.id.lblPrecio);

                                        lblPrecio.setText(precio_producto + " €");

                                        ImageView imgFoto = (ImageView) popupView.findViewById(R.id.imgFoto);

                                        // Image precedence: the product photo, then the category
                                        // image, else none. The URL is oGeneral.URL followed by
                                        // the path.
                                        if(!foto_referencia.equals("") && !foto_referencia.equals("null"))
                                        {
                                            new DownloadImageTask(imgFoto).execute(oGeneral.URL + foto_referencia);
                                        }
                                        else if(!foto_referencia_categoria.equals("") && !foto_referencia_categoria.equals("null"))
                                        {
                                            new DownloadImageTask(imgFoto).execute(oGeneral.URL + foto_referencia_categoria);
                                        }

                                        // Tapping the image opens a larger image popup that
                                        // follows the same photo precedence.
                                        imgFoto.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                v.startAnimation(buttonClick);

                                                layoutInflaterInfo = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                                                popupViewInfo = layoutInflaterInfo.inflate(R.layout.popup_imagen, null);

                                                popupWindowInfo = new PopupWindow(popupViewInfo, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);

                                                ImageView imgReferencia = (ImageView) popupViewInfo.findViewById(R.id.imgReferencia);

                                                if(!foto_referencia.equals("") && !foto_referencia.equals("null"))
                                                {
                                                    new DownloadImageTask(imgReferencia).execute(oGeneral.URL + foto_referencia);
                                                }
                                                else if(!foto_referencia_categoria.equals("") && !foto_referencia_categoria.equals("null"))
                                                {
                                                    new DownloadImageTask(imgReferencia).execute(oGeneral.URL + foto_referencia_categoria);
                                                }

                                                TextView lblTexto = (TextView) popupViewInfo.findViewById(R.id.txtImagen);
                                                lblTexto.setText("PRODUCTO: " + ref_producto);

                                                ProgressBar pbHeaderProgress2 = (ProgressBar) popupViewInfo.findViewById(R.id.pbHeaderProgress2);

                                                // Hidden at once, since DownloadImageTask makes the
                                                // image visible itself when it finishes.
                                                pbHeaderProgress2.setVisibility(View.GONE);

                                                ImageButton btnCancelar2 = (ImageButton) popupViewInfo.findViewById(R.id.btnCancelar2);

                                                btnCancelar2.setOnClickListener(new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        v.startAnimation(buttonClick);
                                                        popupWindowInfo.dismiss();
                                                    }
                                                });

                                                popupWindowInfo.showAtLocation(popupViewInfo, Gravity.CENTER, 0, 0);
                                            }
                                        });

                                        final Spinner lstCantidad = (Spinner) popupView.findViewById(R.id.lstCantidad);
                                        TextView lblAgotado = (TextView) popupView.findViewById(R.id.lblAgotado);
                                        List<ObjetosClase> list = new LinkedList<ObjetosClase>();

                                        // Becomes "S" only when selling without stock is allowed
                                        // and the stock is missing or at most zero. It is then
                                        // sent as pendientes and shows the no-stock notice.
                                        String pendiente="";

                                        // When selling without stock is allowed, the quantity
                                        // spinner is always shown.
                                        if(oGeneral.VENTA_SIN_STOCK == true)
                                        {
                                            lstCantidad.setVisibility(View.VISIBLE);
                                            lblAgotado.setVisibility(View.GONE);

                                            // A working copy of the stock used to clamp the
                                            // selection. "null" becomes "0", and the missing-stock
                                            // branch then raises it to "100".
                                            String stock_producto = stock_actual;

                                            if(stock_producto.equals("null"))
                                            {
                                                stock_producto="0";
                                            }

                                            // The equals checks short-circuit before parseInt, so
                                            // "null" and "" are never parsed. Any other
                                            // non-numeric stock throws NumberFormatException, and
                                            // the outer catch shows a Toast without opening the
                                            // popup.
                                            if(stock_actual.equals("null") || stock_actual.equals("") || Integer.parseInt(stock_actual) <= 0)
                                            {
                                                // With no stock, the user may pick any quantity from
                                                // 1 to 100.
                                                for(int i = 1; i <= 100; i++)
                                                {
                                                    list.add(new ObjetosClase(""+i,""+i));
                                                }

                                                stock_producto="100";
                                                pendiente="S";
                                            }
                                            else
                                            {
                                                // With stock "7" the spinner offers 1 to 7.
                                                for(int i = 1; i <= Integer.parseInt(stock_actual); i++)
                                                {
                                                    list.add(new ObjetosClase(""+i,""+i));
                                                }
                                            }

                                            // The activity context, not the application context,
                                            // is passed so the spinner views take the activity's
                                            // theme.
                                            final ArrayAdapter<ObjetosClase> oAdaptador = new ArrayAdapter<ObjetosClase>(cesta.this, R.layout.spinner_item, list);
                                            oAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                            lstCantidad.setAdapter(oAdaptador);

                                            // Spinner positions start at 0 while quantities start
                                            // at 1, so position = quantity - 1. A quantity of 3
                                            // selects position 2, whose label is "3". If that
                                            // position is past the stock bound, the last
                                            // available quantity is selected instead. With stock
                                            // "5" and quantity 6 or 8, 5 or 7 >= 5 selects position
                                            // 4, which is "5". When stock was missing, the bound is
                                            // the 100 entries built above.
                                            int i_cantidad = Integer.parseInt(cantidad_producto)-1;

                                            if(i_cantidad >= Integer.parseInt(stock_producto))
                                            {
                                                int iCantidad = Integer.parseInt(stock_producto)-1;
                                                lstCantidad.setSelection(iCantidad);
                                            }
                                            else
                                            {
                                                int iCantidad = Integer.parseInt(cantidad_producto)-1;
                                                lstCantidad.setSelection(iCantidad);
                                            }
                                        }
                                        else
                                        {
                                            // Without selling-without-stock, a sold-out product
                                            // shows the sold-out label instead of the spinner.
                                            if(stock_actual.equals("null") || stock_actual.equals("") || Integer.parseInt(stock_actual) <= 0)
                                            {
                                                lstCantidad.setVisibility(View.GONE);
                                                lblAgotado.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                lstCantidad.setVisibility(View.VISIBLE);
                                                lblAgotado.setVisibility(View.GONE);

                                                for(int i = 1; i <= Integer.parseInt(stock_actual); i++)
                                                {
                                                    list.add(new ObjetosClase(""+i,""+i));
                                                }

                                                final ArrayAdapter<ObjetosClase> oAdaptador = new ArrayAdapter<ObjetosClase>(cesta.this, R.layout.spinner_item, list);
                                                oAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                lstCantidad.setAdapter(oAdaptador);

                                                // Position is quantity minus one, so quantity 2
                                                // selects position 1. No clamp is applied in this
                                                // branch.
                                                int iCantidad = Integer.parseInt(cantidad_producto)-1;
                                                lstCantidad.setSelection(iCantidad);
                                            }
                                        }

                                        TextView lblSinStock = (TextView) popupView.findViewById(R.id.lblSinStock);

                                        // The no-stock notice follows pendiente, so it appears
                                        // only in the missing-stock case of the
                                        // selling-without-stock branch.
                                        if(pendiente.equals("S"))
                                        {
                                            lblSinStock.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            lblSinStock.setVisibility(View.GONE);
                                        }

                                        ImageButton btnCancelar = (ImageButton) popupView.findViewById(R.id.btnCancelar);
                                        Button btnAnadirCesta = (Button) popupView.findViewById(R.id.btnAnadirCesta);
                                        ImageButton btnInfo = (ImageButton) popupView.findViewById(R.id.btnInfo);
                                        ImageButton btnCoches = (ImageButton) popupView.findViewById(R.id.btnCoches);

                                        btnAnadirCesta.setTypeface(fuenteTitulo);

                                        // The product popup is shared with the catalogue flow, so
                                        // the add button is relabelled to modify here.
                                        btnAnadirCesta.setText("MODIFICAR CESTA");
                                        // Sold out with no quantity to choose: nothing to modify
                                        btnAnadirCesta.setVisibility(lstCantidad.getVisibility());

                                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);
                                                popupWindow.dismiss();
                                            }
                                        });

                                        // A final copy so the worker thread can read the pending
                                        // flag chosen above.
                                        final String pendiente_aux=pendiente;

                                        btnAnadirCesta.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                Thread thread = new Thread(new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        String sCodigo_cliente= cesta.this.sCodigo_cliente;
                                                        String sCodigo= codigo_producto;
                                                        // The selected label equals the quantity, for
                                                        // example "4", because ObjetosClase.toString returns
                                                        // the label.
                                                        String sCantidad=lstCantidad.getSelectedItem().toString();
                                                        String sStock=stock_actual;
                                                        String sPendientes=pendiente_aux;

                                                        // Sends the new quantity with the original stock
                                                        // text and pending flag. The reply is ignored, and
                                                        // the restart reloads the basket.
                                                        String sResultado = enviarDatosCesta(sCodigo_cliente, sCodigo , sCantidad, sStock, sPendientes);

                                                        Intent intent = new Intent(getApplicationContext(), cesta.class);
                                                        startActivity(intent);
                                                    }
                                                });

                                                thread.start();

                                                popupWindow.dismiss();
                                            }
                                        });

                                        // Order matters: popupViewInfo is inflated before GetInfo
                                        // is constructed, and sReferenciaInfo is set before
                                        // execute, because the task reads both.
                                        btnInfo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                layoutInflaterInfo = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                                                popupViewInfo = layoutInflaterInfo.inflate(R.layout.popup_info, null);

                                                popupWindowInfo = new PopupWindow(popupViewInfo, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);

                                                ImageButton btnCancelar2 = (ImageButton) popupViewInfo.findViewById(R.id.btnCancelar2);

                                                btnCancelar2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindowInfo.dismiss();
                                                    }
                                                });

                                                sReferenciaInfo= ref_producto.toString();

                                                // Runs while the popup is already shown. Its
                                                // progress bar stays visible until onPostExecute
                                                // hides it.
                                                new GetInfo().execute();

                                                popupWindowInfo.showAtLocation(popupViewInfo, Gravity.CENTER, 0, 0);
                                            }
                                        });

                                        // Same sequence as the info button, but GetCars fills the
                                        // shared popup_info layout with vehicles.
                                        btnCoches.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                layoutInflaterInfo = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                                                popupViewInfo = layoutInflaterInfo.inflate(R.layout.popup_info, null);

                                                popupWindowInfo = new PopupWindow(popupViewInfo, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);

                                                ImageButton btnCancelar2 = (ImageButton) popupViewInfo.findViewById(R.id.btnCancelar2);

                                                btnCancelar2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindowInfo.dismiss();
                                                    }
                                                });

                                                sReferenciaInfo=ref_producto.toString();

                                                new GetCars().execute();

                                                popupWindowInfo.showAtLocation(popupViewInfo, Gravity.CENTER, 0, 0);
                                            }
                                        });

                                        // The popup is shown only after every view is configured.
                                        // Any exception before this point skips showing it.
                                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                                    }
                                    catch(Exception e)
                                    {
                                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            oTable.addView(fila2);

                            // When the server marks the line as pending, a red notice row follows
                            // the price row.
                            if(pendientes.equals("S"))
                            {
                                fila2 = new TableRow(getApplicationContext());
                                fila2.setBackgroundColor(Color.WHITE);
                                fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                                fila2.setPadding(1, 0, 1, 0);

                                params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                                params.setMargins(1,1,1,1);

                                if(iPrecioCero==0)
                                {
                                    params.span = 5;
                                }
                                else
                                {
                                    params.span = 3;
                                }

                                layout2 = new LinearLayout(getApplicationContext());
                                layout2.setBackgroundColor(Color.WHITE);
                                layout2.setLayoutParams(params);
                                layout2.setGravity(Gravity.CENTER);
                                oTextBox2 = new TextView(getApplicationContext());
                                oTextBox2.setText("* No lo hay en stock. El pedido del producto " + referencia + " quedará pendiente de recibir.");
                                oTextBox2.setTextColor(Color.RED);
                                oTextBox2.setTextSize(14);
                                oTextBox2.setPadding(10, 10, 10, 10);
                                layout2.addView(oTextBox2);
                                fila2.addView(layout2);

                                oTable.addView(fila2);
                            }
                            
                            // A 20 px spacer row closing each product block.
                            fila2 = new TableRow(getApplicationContext());
                            fila2.setBackgroundColor(Color.WHITE);
                            fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 20) );

                            TableRow.LayoutParams params4 = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                            if(iPrecioCero==0)
                            {
                                params4.span = 5;
                            }
                            else
                            {
                                params4.span = 3;
                            }

                            layout2 = new LinearLayout(getApplicationContext());
                            oTextBox2 = new TextView(getApplicationContext());

                            layout2.addView(oTextBox2);
                            fila2.addView(layout2);

                            oTable.addView(fila2);
                        }

                        // Elements 1 to 6 of the reply are totals. Element 1 has no label, and the
                        // others are discount, shipping, total, VAT and order total. A value of ""
                        // or "0" is skipped, except shipping, which always shows, so shipping "0"
                        // appears as "0 €" while discount "0" is hidden. "0.00" counts as a value
                        // and is shown.
                        for (int x = 1; x <= 6; x++)
                        {
                            // A reply with fewer than seven elements throws here. The catch then
                            // skips the checkbox and the confirm listener.
                            String dato = jsonArray.get(x).toString();

                            if(!dato.equals("") && !dato.equals("0") || (x==3))
                            {
                                fila2 = new TableRow(getApplicationContext());
                                fila2.setBackgroundColor(Color.WHITE);
                                fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                                fila2.setPadding(1, 0, 1, 0);

                                String etiqueta = "";

                                switch(x)
                                {
                                    case 1:
                                        break;
                                    case 2:
                                        etiqueta = "- DESCUENTO:";
                                        break;
                                    case 3:
                                        etiqueta = "+ PORTES:";
                                        break;
                                    case 4:
                                        etiqueta = "TOTAL:";
                                        break;
                                    case 5:
                                        etiqueta = "IVA (21 %):";
                                        break;
                                    case 6:
                                        etiqueta = "TOTAL PEDIDO:";
                                        break;
                                }

                                int fondo = Color.GRAY;
                                int color = Color.WHITE;

                                params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                                params.setMargins(1,1,1,1);

                                // The label spans four or two columns, and with the value cell the
                                // row fills five or three, matching the header.
                                if(iPrecioCero==0)
                                {
                                    params.span = 4;
                                }
                                else
                                {
                                    params.span = 2;
                                }

                                layout2 = new LinearLayout(getApplicationContext());
                                layout2.setBackgroundColor(Color.WHITE);
                                layout2.setLayoutParams(params);
                                layout2.setGravity(Gravity.RIGHT);
                                oTextBox2 = new TextView(getApplicationContext());
                                oTextBox2.setText(etiqueta);
                                oTextBox2.setTextColor(Color.GRAY);
                                oTextBox2.setTextSize(16);
                                oTextBox2.setPadding(25, 25, 25, 25);
                                layout2.addView(oTextBox2);
                                fila2.addView(layout2);

                                params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                                params.setMargins(1,1,1,1);

                                // The last total is drawn in dark text on a yellow background.
                                if (x == 6)
                                {
                                    color = Color.parseColor("#494848");
                                    fondo = Color.parseColor("#fbbf09");
                                }

                                layout2 = new LinearLayout(getApplicationContext());
                                layout2.setBackgroundColor(fondo);
                                layout2.setLayoutParams(params);
                                layout2.setGravity(Gravity.CENTER);
                                oTextBox2 = new TextView(getApplicationContext());
                                oTextBox2.setText(dato + " €");
                                oTextBox2.setTextColor(color);
                                oTextBox2.setTextSize(16);
                                oTextBox2.setPadding(25, 25, 25, 25);
                                layout2.addView(oTextBox2);
                                fila2.addView(layout2);

                                oTable.addView(fila2);
                            }
                        }

                        // A 20 px spacer between the totals and the pickup option.
                        fila2 = new TableRow(getApplicationContext());
                        fila2.setBackgroundColor(Color.WHITE);
                        fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 20) );

                        TableRow.LayoutParams params5 = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                        if(iPrecioCero==0)
                        {
                            params5.span = 5;
                        }
                        else
                        {
                            params5.span = 3;
                        }

                        layout2 = new LinearLayout(getApplicationContext());
                        oTextBox2 = new TextView(getApplicationContext());

                        layout2.addView(oTextBox2);
                        fila2.addView(layout2);

                        oTable.addView(fila2);

                        fila2 = new TableRow(getApplicationContext());
                        fila2.setBackgroundColor(Color.WHITE);
                        fila2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                        fila2.setPadding(1, 0, 1, 0);

                        params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                        params.setMargins(1,1,1,1);

                        if(iPrecioCero==0)
                        {
                            params.span = 5;
                        }
                        else
                        {
                            params.span = 3;
                        }

                        layout2 = new LinearLayout(getApplicationContext());
                        layout2.setBackgroundColor(Color.WHITE);
                        layout2.setLayoutParams(params);
                        layout2.setGravity(Gravity.LEFT);

                        // The pickup checkbox starts in the state saved in sin_portes.
                        final CheckBox oCheckBox = new CheckBox(getApplicationContext());
                        oCheckBox.setText("RECOGER EN ALMACEN (sin portes)");
                        oCheckBox.setTextSize(16);
                        oCheckBox.setTextColor(Color.GRAY);

                        layout2.addView(oCheckBox);

                        if(sin_portes.equals("S"))
                        {
                            oCheckBox.setChecked(true);
                        }
                        else
                        {
                            oCheckBox.setChecked(false);
                        }

                        // The click has already toggled the box, so isChecked gives the new state.
                        // The preference is saved and the screen restarts, so onCreate rereads
                        // sin_portes and GetCesta asks for prices with it.
                        oCheckBox.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    v.startAnimation(buttonClick);

                                    Thread thread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                            SharedPreferences.Editor edit = preferencias.edit();

                                            if(oCheckBox.isChecked())
                                            {
                                                edit.putString("AA_SIN_PORTE", "S");
                                            }
                                            else
                                            {
                                                edit.putString("AA_SIN_PORTE", "");
                                            }

                                            // commit is synchronous, so the new instance started
                                            // next reads the updated value.
                                            edit.commit();

                                            Intent intent = new Intent(getApplicationContext(), cesta.class);
                                            startActivity(intent);
                                        }
                                    });

                                    thread.start();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getApplicationContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Added directly to the table rather than inside a TableRow, so it takes
                        // the full table width.
                        oTable.addView(layout2);

                        Button btnConfirmar = (Button)findViewById(R.id.btnConfirmar);

                        // The listener is attached only here, so the confirm button acts only when
                        // the basket has products.
                        btnConfirmar.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    v.startAnimation(buttonClick);

                                    Thread thread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            String sCodigoPedido="";

                                            // Null on failure. The restarted screen then shows the
                                            // basket again instead of downloads.
                                            sCodigoPedido = confirmarDatosCesta();

                                            SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            SharedPreferences.Editor edit = preferencias.edit();
                                            // Written before the restart so the new onCreate finds
                                            // the reply and lists its files.
                                            edit.putString("AA_CESTA_CONFIRMADA", sCodigoPedido);
                                            edit.commit();

                                            Intent intent = new Intent(getApplicationContext(), cesta.class);
                                            startActivity(intent);
                                        }
                                    });

                                    thread.start();
                                }
                                catch(Exception e)
                                {
                                    Toast.makeText(getApplicationContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else
                    {
                        // An empty product list makes the table invisible, keeping its space.
                        tl.setVisibility(View.INVISIBLE);
                    }
                }
            }
            catch(Exception e)
            {
                // Any JSON or view error ends the build here and leaves the rows already added.
                Log.d("ERROR", e.getMessage());
            }
        }
    }
}
