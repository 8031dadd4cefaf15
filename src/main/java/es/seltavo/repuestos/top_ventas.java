/*
 * Shows a list of top-selling items fetched from the server and lets the user open a PDF attached
 * to an item. onCreate starts GetTopVentas, which loads a JSON array in the background into
 * jsonTopVentas. Its onPostExecute then rebuilds the list on the main thread through
 * pintarTopVentas and switches the empty-list layout and the progress bar. Each entry becomes
 * either an image, loaded by its own DownloadImageTask, or a text row when no image file is given.
 * Tapping an entry that names a second file downloads it to the Downloads folder on a worker
 * thread and opens it in a viewer.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class top_ventas extends AppCompatActivity {
    /**
     * Written by GetTopVentas.doInBackground and read by its onPostExecute, which runs after
     * doInBackground returns; it stays null until the first load completes.
     */
    JSONArray jsonTopVentas = null;
    /**
     * Tap feedback that fades a view from full to half opacity; one shared instance is started on
     * whichever entry is tapped.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    /**
     * Loaded from assets in onCreate before the load task starts, so fuenteNormal is ready when
     * pintarTopVentas styles the text rows.
     */
    Typeface fuenteTitulo = null, fuenteNormal = null;
    /**
     * Visible from onCreate until GetTopVentas finishes drawing the list.
     */
    ProgressBar pbHeaderProgress;

    /**
     * Supplies the server base URL (SERVIDOR), loadData for the list request, the drawer header
     * name and the menu routing used in this activity.
     */
    general oGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_ventas);
        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        pbHeaderProgress.setVisibility(View.VISIBLE);

        // Must exist before execute() below, because the background task calls oGeneral.loadData.
        oGeneral = new general(getApplicationContext());
        GetTopVentas topVentas = new GetTopVentas();
        topVentas.execute();
        //-----NAV BAR-----
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navview);
        View headerView = navigationView.getHeaderView(0);
        oGeneral.putName(headerView);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationViewListener = findViewById(R.id.navview);

        //Marcar la opcion del menu correspondiente a la pantalla
        navigationView.getMenu().getItem(5).setChecked(true);

        ImageView imageview = findViewById(R.id.imageMenu);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu icon opens the drawer anchored at the end edge, which is the right side
                // in left-to-right layouts.
                drawerLayout.openDrawer(Gravity.END);
            }
        });
        navigationViewListener.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {
                        // The listener returns exactly what oGeneral.menu returns: true shows the
                        // tapped item as selected, and false leaves the selection unchanged.
                        if (!oGeneral.menu(menuItem, drawerLayout)) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });

    }

    /**
     * Resolves nombre inside directorio and throws if its canonical path leaves that folder.
     * Example: with directorio /sdcard/Download, the name "../x.pdf" becomes /sdcard/x.pdf, which
     * lacks the prefix "/sdcard/Download/", so IOException is thrown, while "a.pdf" gives
     * /sdcard/Download/a.pdf and is returned. The trailing separator in base stops a name such as
     * "../Download2/x" from matching by prefix.
     */
    private File ficheroEnCarpeta(File directorio, String nombre) throws IOException {
        File file = new File(directorio, nombre);
        String base = directorio.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Nombre de fichero no valido: " + nombre);
        }
        return file;
    }

    /**
     * Fetches one bitmap from a URL off the main thread and puts it into the ImageView given to
     * the constructor; each image gets its own instance.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only urls[0] is used. Any exception is logged and null is returned, and decodeStream
         * also yields null when the bytes are not a decodable image.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread and sets whatever result arrived, null included, before making
         * the view visible; errors here are logged, not rethrown.
         */
        protected void onPostExecute(Bitmap result) {
            try {
                bmImage.setImageBitmap(result);
                bmImage.setVisibility(View.VISIBLE);
            }catch (Exception ex)
            {
                Log.e("Error", ex.getMessage());
            }
        }
    }

    /**
     * Loads the list in the background and draws it on the main thread; the drawing step relies on
     * doInBackground having already written jsonTopVentas.
     */
    private class GetTopVentas extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the stored customer type as the only request parameter; if AA_TIPO_CLIENTE was
         * never saved, the request carries "tipo_cliente=" with an empty value.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            String sParametros = "tipo_cliente="+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AA_TIPO_CLIENTE", "");

            jsonTopVentas = oGeneral.loadData("app/topventas", sParametros);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                LinearLayout oLayout = findViewById(R.id.layoutTopVentas);
                //Eliminar registros previamente cargados
                oLayout.removeAllViews();
                //Pintar el listado
                pintarTopVentas(jsonTopVentas, oLayout);

                LinearLayout layoutSin = findViewById(R.id.layoutSinTopVentas);
                // A null result or an empty array shows the empty-list layout.
                if(jsonTopVentas == null || jsonTopVentas.length() == 0)
                    layoutSin.setVisibility(View.VISIBLE);
                else
                    layoutSin.setVisibility(View.INVISIBLE);

                // Reached only when nothing above throws; an exception leaves the progress bar
                // showing.
                pbHeaderProgress.setVisibility(View.GONE);

            }catch (Exception ex){
                Log.d("ERROR",ex.getMessage());
            }
        }

        /**
         * Builds a vertical container with 30 px side padding and adds, for each JSON object, a 30
         * px spacer followed by a text row or an image. The container is attached to oLayout only
         * after every entry is built. Because the whole loop sits in one try, a malformed entry,
         * such as one without "nombre", makes JSONObject.get throw, so nothing is attached and
         * oLayout keeps its earlier visibility.
         */
        private void pintarTopVentas(JSONArray jsonArray, LinearLayout oLayout){
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // Each image slot is as tall as the screen is wide, minus 10 px. On a 1080 px wide
                // screen, a slot spans the container width by 1070 px, and CENTER_INSIDE fits the
                // bitmap within it.
                final int nWidthImage = displayMetrics.widthPixels - 10;
                int nHeightImage = displayMetrics.heightPixels;

                if (jsonArray != null && jsonArray.length() > 0) {
                    //Proporcionar el espaciado entre las imagenes
                    LinearLayout layoutListaTopVentas = new LinearLayout(getApplicationContext());
                    layoutListaTopVentas.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    layoutListaTopVentas.setOrientation(LinearLayout.VERTICAL);
                    layoutListaTopVentas.setPadding(30, 0, 30, 0);
                    layoutListaTopVentas.setGravity(Gravity.CENTER);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        LinearLayout layoutTopVentas = new LinearLayout(getApplicationContext());
                        // A fixed 30 px spacer goes before every entry, so entries stay apart and
                        // the first one is offset from the top.
                        layoutTopVentas.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 30));
                        layoutTopVentas.setOrientation(LinearLayout.VERTICAL);
                        layoutListaTopVentas.addView(layoutTopVentas);

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        //Se mostrará la imagen si existe, si no el nombre
                        String nombre = jsonObject.get("nombre").toString();
                        // In org.json a JSON null reads back as the string "null", so the checks
                        // below treat both "" and "null" as no file.
                        final String fichero1 = jsonObject.get("fichero1").toString();
                        final String fichero2 = jsonObject.get("fichero2").toString();
                        if(fichero1.equals("") || fichero1.equals("null")){
                            TextView oTextView = new TextView(getApplicationContext());
                            oTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            oTextView.setText(nombre);
                            oTextView.setGravity(Gravity.LEFT);
                            oTextView.setTextColor(Color.parseColor("#494848"));
                            oTextView.setBackgroundColor(Color.parseColor("#fbbf09"));
                            oTextView.setTextSize(18);
                            oTextView.setPadding(20, 20, 0, 20);
                            oTextView.setTypeface(fuenteNormal);
                            // Only entries with a second file get a click listener; the rest are
                            // plain labels.
                            if(!fichero2.equals("") && !fichero2.equals("null")) {
                                oTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        view.startAnimation(buttonClick);
                                        // Network and file work run on a new thread for each tap
                                        // because both block; repeated taps start parallel
                                        // downloads to the same file name.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The file is requested from SERVIDOR + "ficheros/"
                                                    // + fichero2, so "manual.pdf" becomes SERVIDOR
                                                    // followed by "ficheros/manual.pdf".
                                                    URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero2);
                                                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                                    c.setRequestMethod("GET");
                                                    c.setDoOutput(false);
                                                    c.connect();

                                                    File path = Environment.getExternalStorageDirectory();
                                                    // fichero2 comes from the server response, so it
                                                    // goes through ficheroEnCarpeta before anything
                                                    // is written under Downloads.
                                                    File file = ficheroEnCarpeta(new File(path + "/" + Environment.DIRECTORY_DOWNLOADS), fichero2);
                                                    // Opening the stream creates or truncates the
                                                    // target, so an earlier copy with the same name is
                                                    // overwritten.
                                                    FileOutputStream fos = new FileOutputStream(file);

                                                    InputStream is = c.getInputStream();

                                                    // Copies in 1 KB chunks; read returns -1 at the end
                                                    // of the stream, which ends the loop.
                                                    byte[] buffer = new byte[1024];
                                                    int len1 = 0;
                                                    while ((len1 = is.read(buffer)) > 0) {
                                                        fos.write(buffer, 0, len1);
                                                    }
                                                    fos.close();
                                                    is.close();
                                                    c.disconnect();

                                                    // Whatever was downloaded is offered as
                                                    // application/pdf, and the read-permission flag lets
                                                    // the chosen viewer open the content URI.
                                                    Intent objIntent = new Intent(Intent.ACTION_VIEW);

                                                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    // The authority must match the FileProvider declared
                                                    // for the app, and the file must sit in a path that
                                                    // provider exposes. Otherwise getUriForFile throws
                                                    // and the catch below reports it.
                                                    objIntent.setDataAndType(FileProvider.getUriForFile(top_ventas.this, "es.seltavo.repuestos.provider", file), "application/pdf");
                                                    startActivity(objIntent);
                                                } catch (Exception e) {
                                                    // Any failure ends here, whether from the
                                                    // connection, the path check, the copy or a missing
                                                    // viewer for the intent. The toast shows "ERROR"
                                                    // directly followed by the exception message.
                                                    e.printStackTrace();
                                                    // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                });
                            }
                            layoutListaTopVentas.addView(oTextView);
                        }else{
                            // Entries with an image file show only the image; nombre is not
                            // displayed for them.
                            ImageView oImageView = new ImageView(getApplicationContext());

                            // Each image task finishes on its own schedule, so images fill in
                            // independently and in no fixed order after the list appears.
                            DownloadImageTask downloadImage = new DownloadImageTask(oImageView);
                            downloadImage.execute(oGeneral.SERVIDOR + "ficheros/" + fichero1);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nWidthImage);
                            layoutParams.gravity = Gravity.TOP;
                            oImageView.setLayoutParams(layoutParams);
                            oImageView.setPadding(0, 0, 0, 0);
                            oImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            // Tapping the image runs the same download-and-open sequence as the
                            // text rows.
                            if(!fichero2.equals("") && !fichero2.equals("null")) {
                                oImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        view.startAnimation(buttonClick);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero2);
                                                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                                    c.setRequestMethod("GET");
                                                    c.setDoOutput(false);
                                                    c.connect();

                                                    File path = Environment.getExternalStorageDirectory();
                                                    // ficheroEnCarpeta confines the server-supplied name
                                                    // to the Downloads folder in this branch as well.
                                                    File file = ficheroEnCarpeta(new File(path + "/" + Environment.DIRECTORY_DOWNLOADS), fichero2);
                                                    FileOutputStream fos = new FileOutputStream(file);

                                                    InputStream is = c.getInputStream();

                                                    byte[] buffer = new byte[1024];
                                                    int len1 = 0;
                                                    while ((len1 = is.read(buffer)) > 0) {
                                                        fos.write(buffer, 0, len1);
                                                    }
                                                    fos.close();
                                                    is.close();
                                                    c.disconnect();

                                                    Intent objIntent = new Intent(Intent.ACTION_VIEW);

                                                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    objIntent.setDataAndType(FileProvider.getUriForFile(top_ventas.this, "es.seltavo.repuestos.provider", file), "application/pdf");
                                                    startActivity(objIntent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                });
                            }
                            layoutListaTopVentas.addView(oImageView);
                        }
                    }

                    // The container is attached once, after the loop, so the whole list appears in
                    // one step rather than growing entry by entry.
                    oLayout.addView(layoutListaTopVentas);
                    oLayout.setVisibility(View.VISIBLE);
                } else {
                    // Null or empty data hides the list area; the caller separately shows the
                    // empty-list layout.
                    oLayout.setVisibility(View.INVISIBLE);
                }
            }catch (Exception ex){
                Log.d("ERROR",ex.getMessage());
            }
        }
    }
}
