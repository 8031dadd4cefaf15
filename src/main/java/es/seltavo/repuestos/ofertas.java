/*
 * Shows the list of offers for the current customer type. A background task asks the server for an
 * array of entries. Back on the main thread, it turns each entry into a yellow text banner or a
 * remote image, stacked in one vertical list. Entries with a second file name become tappable: a
 * tap starts a thread that saves that file into the public Downloads folder and hands it to an
 * external PDF viewer through a content URI. The fields jsonOfertas and pbHeaderProgress are
 * shared between onCreate and the task, whose onPostExecute fills the list and hides the spinner.
 */
package es.seltavo.repuestos;

import android.annotation.SuppressLint;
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
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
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

public class ofertas extends AppCompatActivity {
    /**
     * Spinner shown from onCreate until GetOfertas.onPostExecute hides it; if that method throws
     * before its last step, the spinner stays visible.
     */
    ProgressBar pbHeaderProgress;

    /**
     * One shared fade from full to half opacity, started on each tappable offer as click feedback.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;

    /**
     * Created in onCreate from the application context; supplies the server base URL, the data
     * loader and the drawer menu handling used below.
     */
    general oGeneral;
    /**
     * Written by GetOfertas on its worker thread and read in onPostExecute on the main thread;
     * AsyncTask runs those two steps in that order. Null means the load returned no array, and
     * onPostExecute then shows the no-offers layout.
     */
    JSONArray jsonOfertas = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ofertas);

        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        // Made visible before the load starts, so the screen signals work in progress at once.
        pbHeaderProgress.setVisibility(View.VISIBLE);

        // Must exist before GetOfertas runs, because doInBackground calls loadData on it.
        oGeneral = new general(getApplicationContext());

        // The task starts before the drawer is wired. Its onPostExecute is posted to the main
        // thread, so it cannot run until onCreate has returned.
        GetOfertas oOfertas = new GetOfertas();
        oOfertas.execute();

        //Nombre en Menú
        NavigationView navigationView = findViewById(R.id.navview);
        View headerView =  navigationView.getHeaderView(0);
        oGeneral.putName(headerView);

        //NAvigation
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.navview);
        // Marks the drawer entry at index 5, the sixth, as the current screen. navigationView and
        // navView are looked up from the same view id.
        navigationView.getMenu().getItem(5).setChecked(true);

        ImageView imgMenu = findViewById(R.id.imageMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens from the END edge; DrawerLayout throws IllegalArgumentException
                // if no drawer view has that gravity.
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Navigation choices live in general.menu; its boolean is passed back as whether
                // the item was handled.
                return oGeneral.menu(item, drawerLayout);
            }
        });

    }

    /**
     * Returns the file for nombre inside carpeta only when its canonical path stays under carpeta,
     * so '..' segments or links leading outside raise IOException. The separator is appended to
     * the base so a sibling folder with a longer name fails. For carpeta /s/Download, 'a.pdf'
     * gives /s/Download/a.pdf and passes. '../a.pdf' gives /s/a.pdf and '../Download2/a.pdf' gives
     * /s/Download2/a.pdf, and neither starts with /s/Download/.
     */
    private static File ficheroEnCarpeta(File carpeta, String nombre) throws IOException {
        File file = new File(carpeta, nombre);
        String base = carpeta.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Nombre de fichero fuera de la carpeta de descargas: " + nombre);
        }
        return file;
    }

    /**
     * Loads the offers off the main thread, then builds the list on it; pintarOfertas is reached
     * only through onPostExecute.
     */
    private class GetOfertas extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The customer type saved under AA_TIPO_CLIENTE is sent as a form-style parameter;
            // when the key is absent, the default '' gives just tipo_cliente=.
            String strParam = "tipo_cliente=" + prefs.getString("AA_TIPO_CLIENTE", "");

            // The result goes into the shared field, since the task's own result type is Void.
            jsonOfertas = oGeneral.loadData("app/ofertas", strParam);

            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                LinearLayout scrollOfertas = findViewById(R.id.layoutOfertas);
                // Cleared first so the container holds only the views built from this load.
                scrollOfertas.removeAllViews();
                pintarOfertas(jsonOfertas, scrollOfertas);

                LinearLayout layoutSinConexion = findViewById(R.id.layoutSinOfertas);

                // Only a null result shows the no-offers layout. With an empty array that layout
                // stays invisible while pintarOfertas hides the list, so neither is shown.
                if (jsonOfertas == null) {
                    layoutSinConexion.setVisibility(View.VISIBLE);
                } else {
                    layoutSinConexion.setVisibility(View.INVISIBLE);
                }

                // Reached only if nothing above threw; the catch just logs and leaves the spinner
                // on.
                pbHeaderProgress.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Builds one vertical container with a 30-pixel spacer before every entry and attaches it
         * to scrollOfertas only after the loop ends. Any exception goes straight to the catch
         * before that attach, for example an entry lacking one of the three keys, so then no entry
         * is shown.
         */
        private void pintarOfertas(JSONArray jsonOfertas, LinearLayout scrollOfertas) {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Image rows take this value as their height while their width fills the parent;
                // on a 1080-pixel-wide screen each image row is 1070 pixels tall.
                int anchoImagenes = displayMetrics.widthPixels - 10;
                int altoImagenes = displayMetrics.heightPixels;

                if ((jsonOfertas!=null) && (jsonOfertas.length()>0)) {
                    LinearLayout content = new LinearLayout(getApplicationContext());
                    content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setPadding(30, 0, 30, 0);
                    content.setGravity(Gravity.CENTER);

                    for (int cont=0; cont<jsonOfertas.length(); cont++) {
                        // Separador entre ofertas
                        LinearLayout contentOferta= new LinearLayout(getApplicationContext());
                        contentOferta.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
                        contentOferta.setOrientation(LinearLayout.VERTICAL);
                        content.addView(contentOferta);

                        JSONObject jsonObj = jsonOfertas.getJSONObject(cont);

                        // get throws JSONException for a missing key, and a JSON null comes back
                        // as JSONObject.NULL, whose text is "null". That is why the checks below
                        // test for that string as well as for an empty one.
                        String nombre = jsonObj.get("nombre").toString();
                        String fichero1 = jsonObj.get("fichero1").toString();
                        final String fichero2 = jsonObj.get("fichero2").toString();

                        // Without an image file, the entry is drawn as a yellow banner with the
                        // offer name in dark grey.
                        if ((fichero1.equals("")) || (fichero1.equals("null"))) {
                            TextView titulo = new TextView(getApplicationContext());
                            titulo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            titulo.setText(nombre);
                            titulo.setGravity(Gravity.LEFT);
                            titulo.setTextColor(Color.parseColor("#494848"));
                            titulo.setBackgroundColor(Color.parseColor("#fbbf09"));
                            titulo.setTextSize(18);
                            titulo.setPadding(20, 20, 0, 20);
                            titulo.setTypeface(fuenteNormal);

                            // Only entries with a usable second file name react to taps; the rest
                            // stay static.
                            if ((!fichero2.equals("")) && (!fichero2.equals("null"))) {
                                titulo.setOnClickListener(new View.OnClickListener(){
                                    public void onClick(View v) {
                                        // Runs on the main thread before the download thread
                                        // starts, so the feedback appears even if the download
                                        // later fails.
                                        v.startAnimation(buttonClick);

                                        // Descarga el PDF asociado y lo abre con un visor externo
                                        final Thread iniciar = new Thread(new Runnable() {
                                            @SuppressLint("NewApi") @Override
                                            public void run() {
                                                try {
                                                    // The request path is the server base plus ficheros/
                                                    // plus the entry's second file name, and that same
                                                    // name becomes the local file name below.
                                                    URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero2);
                                                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                                    urlConnection.setRequestMethod("GET");
                                                    urlConnection.setDoOutput(false);
                                                    urlConnection.connect();
                                                    File SDCardRoot = Environment.getExternalStorageDirectory();
                                                    // The server-supplied file name becomes the file
                                                    // name in Downloads, so it goes through
                                                    // ficheroEnCarpeta. A name that escapes the folder
                                                    // throws there, before any file is opened, and the
                                                    // catch below reports it.
                                                    File file = ficheroEnCarpeta(new File(SDCardRoot + "/" + Environment.DIRECTORY_DOWNLOADS), fichero2);

                                                    // FileOutputStream replaces any existing file of the
                                                    // same name, so tapping the same offer again
                                                    // overwrites the earlier copy.
                                                    FileOutputStream fileOutput = new FileOutputStream(file);
                                                    InputStream inputStream = urlConnection.getInputStream();
                                                    byte[] buffer = new byte[1024];
                                                    int bufferLength = 0;
                                                    // Copies chunks of up to 1024 bytes until read
                                                    // returns -1 at end of stream; a 2500-byte file is
                                                    // written as 1024, 1024 and 452 bytes.
                                                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                                                        fileOutput.write(buffer, 0, bufferLength);
                                                    }
                                                    fileOutput.close();
                                                    inputStream.close();
                                                    urlConnection.disconnect();
                                                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                                                    // This flag lets the receiving viewer read the
                                                    // content URI built next.
                                                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    // getUriForFile throws if no FileProvider with this
                                                    // authority is configured to cover the Downloads
                                                    // path; the catch below turns that into a toast.
                                                    Uri contentUri = FileProvider.getUriForFile(ofertas.this, "es.seltavo.repuestos.provider", file);
                                                    objIntent.setDataAndType(contentUri, "application/pdf");

                                                    // If no installed app handles application/pdf,
                                                    // ActivityNotFoundException lands in the same catch.
                                                    startActivity(objIntent);
                                                } catch(Exception ex) {
                                                    ex.printStackTrace();
                                                    // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        iniciar.start();
                                    }
                                });
                            }

                            content.addView(titulo);
                        } else {
                            ImageView imagen = new ImageView(ofertas.this.getApplicationContext());

                            // Each image gets its own download task. The view is attached right
                            // away and shows its bitmap when that task ends, so images can fill in
                            // out of order.
                            new DownloadImageTask(imagen).execute(oGeneral.SERVIDOR + "ficheros/" + fichero1);
                            // The row height is the width-derived anchoImagenes, giving a roughly
                            // square slot; CENTER_INSIDE shrinks a larger bitmap to fit without
                            // cropping.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, anchoImagenes);
                            layoutParams.gravity = Gravity.TOP;
                            imagen.setLayoutParams(layoutParams);
                            imagen.setPadding(0, 0, 0, 0);
                            imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            // Same tap-to-download behaviour as the text branch, attached to the
                            // image instead.
                            if ((!fichero2.equals("")) && (!fichero2.equals("null"))) {
                                imagen.setOnClickListener(new View.OnClickListener(){
                                    public void onClick(View v) {
                                        v.startAnimation(buttonClick);

                                        // Descarga el PDF asociado y lo abre con un visor externo
                                        final Thread iniciar = new Thread(new Runnable() {
                                            @SuppressLint("NewApi") @Override
                                            public void run() {
                                                try {
                                                    URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero2);
                                                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                                    urlConnection.setRequestMethod("GET");
                                                    urlConnection.setDoOutput(false);
                                                    urlConnection.connect();
                                                    File SDCardRoot = Environment.getExternalStorageDirectory();
                                                    File file = ficheroEnCarpeta(new File(SDCardRoot + "/" + Environment.DIRECTORY_DOWNLOADS), fichero2);

                                                    FileOutputStream fileOutput = new FileOutputStream(file);
                                                    InputStream inputStream = urlConnection.getInputStream();
                                                    byte[] buffer = new byte[1024];
                                                    int bufferLength = 0;
                                                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                                                        fileOutput.write(buffer, 0, bufferLength);
                                                    }
                                                    fileOutput.close();
                                                    inputStream.close();
                                                    urlConnection.disconnect();
                                                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                                                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    Uri contentUri = FileProvider.getUriForFile(ofertas.this, "es.seltavo.repuestos.provider", file);
                                                    objIntent.setDataAndType(contentUri, "application/pdf");

                                                    startActivity(objIntent);
                                                } catch(Exception ex) {
                                                    ex.printStackTrace();
                                                    // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        iniciar.start();
                                    }
                                });
                            }

                            content.addView(imagen);
                        }
                    }
                    
                    // Attached only after every entry was built, then made visible.
                    scrollOfertas.addView(content);
                    scrollOfertas.setVisibility(View.VISIBLE);
                } else {
                    // A null or empty array hides the list container.
                    scrollOfertas.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }
    }

    // Carga una imagen remota en un ImageView
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Target view, fixed at construction and touched only in onPostExecute on the main thread.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView destino) {
            this.bmImage = destino;
        }

        /**
         * Opens the URL and decodes the stream. Any exception leaves bitmap null, and decodeStream
         * also returns null for data it cannot decode.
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

        protected void onPostExecute(Bitmap resultado) {
            try {
                // A null bitmap leaves the view empty, though it keeps its reserved height.
                bmImage.setImageBitmap(resultado);
                bmImage.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
        }
    }
}
