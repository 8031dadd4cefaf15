/*
 * Shows pop-up notices for the current customer type on a screen the back key cannot leave. A
 * background task fetches an array of entries from the server. On the main thread, each entry
 * becomes a yellow text banner or a remote image in a vertical list, and a title and close button
 * appear with it. The close button, or a null load result, moves on to the botonera activity.
 * Entries with a second file name download that file into the public Downloads folder on a new
 * thread and open it as a PDF through a content URI. jsonPopups and pbHeaderProgress are shared
 * between onCreate and the task.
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
import android.widget.Button;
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

public class popups extends AppCompatActivity {
	/**
	 * Spinner made visible in onCreate and hidden at the end of GetPopups.onPostExecute, unless
	 * that method throws first.
	 */
	ProgressBar pbHeaderProgress;

    /**
     * Shared half-opacity fade used as click feedback on the close button and on each tappable
     * notice.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
	Typeface fuenteTitulo = null;
	Typeface fuenteNormal = null;

	/**
	 * Created in onCreate; supplies the server base URL, loadData and the drawer menu handling.
	 */
	general oGeneral;
	/**
	 * Set by GetPopups on its worker thread and read in onPostExecute on the main thread. Null
	 * means the load gave no array, which sends the user on to botonera.
	 */
	JSONArray jsonPopups = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popups);

        fuenteTitulo = Typeface.createFromAsset(getAssets(),  "fonts/Alwyn.ttf");
		fuenteNormal = Typeface.createFromAsset(getAssets(),  "fonts/Lato-Medium.ttf");
		
		pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
		pbHeaderProgress.setVisibility(View.VISIBLE);		

		// Must be created before GetPopups starts, since its doInBackground calls loadData on it.
		oGeneral = new general(getApplicationContext());
        GetPopups oPopups = new GetPopups();
        oPopups.execute();

        //Nombre en Menú
        NavigationView nv = findViewById(R.id.navview);
        View headerView =  nv.getHeaderView(0);
        oGeneral.putName(headerView);

        //NAvigation
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.navview);
        // Marks the drawer entry at index 4, the fifth, as the current screen; nv and navView are
        // the same view.
        nv.getMenu().getItem(4).setChecked(true);

        ImageView imgMenu = findViewById(R.id.imageMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the drawer from the END edge; DrawerLayout throws if no drawer view uses
                // that gravity.
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // general.menu decides the destination, and its boolean tells the drawer whether
                // the item was handled.
                return oGeneral.menu(item, drawerLayout);
            }
        });

        // Starts botonera through a new Intent; with back disabled, this button and the drawer are
        // the user's ways off the screen.
        Button btnCerrar = this.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The fade runs first. Any exception from starting the activity is shown as a
					// toast rather than escaping the listener.
					v.startAnimation(buttonClick);
					Intent objIntent;
                    objIntent = new Intent(getApplicationContext(), botonera.class);
                    startActivity(objIntent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
            }
        });
    }

    /**
     * Resolves nombre under carpeta and accepts it only if the canonical result begins with
     * carpeta's canonical path plus a separator. With carpeta /s/Download, 'folleto.pdf' gives
     * /s/Download/folleto.pdf and is returned. '../folleto.pdf' resolves to /s/folleto.pdf and
     * throws IOException. A path into /s/Download2 also throws, because the trailing separator
     * stops it matching.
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
     * Overriding without calling super gives the back key no effect.
     */
    @Override
    public void onBackPressed() {
        //DO NOTHING
    }
	
	/**
	 * Fetches the notices in the background, then builds them on the main thread through
	 * pintarPopups.
	 */
	private class GetPopups extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Sends the customer type stored under AA_TIPO_CLIENTE; an absent key yields the
            // default '' and thus tipo_cliente=.
            String strParam="tipo_cliente=" + prefs.getString("AA_TIPO_CLIENTE", "");

			// Stored in the shared field because the task's result type is Void.
			jsonPopups = oGeneral.loadData("app/popups", strParam);

			return null;
		}

		protected void onPostExecute(Void result) {
			try {
                LinearLayout scrollPopups = findViewById(R.id.layoutPopups);
                // Emptied first so only views from this load remain in the container.
                scrollPopups.removeAllViews();
				pintarPopups(jsonPopups, scrollPopups);

                // By this point pintarPopups has already hidden the list, button and title for a
                // null result; null then moves straight on to botonera. An empty array stays on
                // this screen with those views hidden.
                if (jsonPopups==null) {
					Intent objIntent;
					objIntent = new Intent(getApplicationContext(), botonera.class);
					startActivity(objIntent);
				}

                // Reached only when nothing above threw; otherwise the catch logs and the spinner
                // keeps showing.
                pbHeaderProgress.setVisibility(View.GONE);
			} catch (Exception ex) {
				Log.d("ERROR", ex.getMessage());
			}
		}
		
		/**
		 * Builds a vertical container with a 30-pixel spacer before each entry and attaches it
		 * only after the loop. It switches btnCerrar and lblTitulo together with the list, so both
		 * appear only when at least one entry exists. Any exception, such as a missing key, skips
		 * the attach and the visibility changes.
		 */
		private void pintarPopups(JSONArray jsonPopups, LinearLayout scrollPopups) {
			try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Used as the height of each image row; on a 720-pixel-wide screen that is 710
                // pixels, with the width matching the parent.
                int anchoImagenes = displayMetrics.widthPixels - 10;
                int altoImagenes = displayMetrics.heightPixels;

				// Fetched here because their visibility follows whether any notice was drawn.
				Button btnCerrar = findViewById(R.id.btnCerrar);
				TextView lblTitulo = findViewById(R.id.lblTitulo);

				if ((jsonPopups!=null) && (jsonPopups.length()>0)) {
					LinearLayout content = new LinearLayout(getApplicationContext());
					content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					content.setOrientation(LinearLayout.VERTICAL);
					content.setPadding(30, 0, 30, 0);
					content.setGravity(Gravity.CENTER);   
					
					for (int cont=0; cont<jsonPopups.length(); cont++) {
						// Separador entre popups
						LinearLayout contentPopup= new LinearLayout(getApplicationContext());
				        contentPopup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
				        contentPopup.setOrientation(LinearLayout.VERTICAL);
				        content.addView(contentPopup);
				        
						JSONObject jsonObj = jsonPopups.getJSONObject(cont);

						// get throws JSONException for a missing key. A JSON null yields
						// JSONObject.NULL, whose text is "null", hence the string checks that
						// follow.
						String nombre = jsonObj.get("nombre").toString();
						String fichero1 = jsonObj.get("fichero1").toString();
						final String fichero2 = jsonObj.get("fichero2").toString();
						
						// An entry without an image file becomes a yellow banner showing its name
						// in dark grey.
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

                            // Only entries with a second file name get a tap handler.
                            if ((!fichero2.equals("")) && (!fichero2.equals("null"))) {
                                titulo.setOnClickListener(new View.OnClickListener(){
                                    public void onClick(View v) {
                                        // Played on the main thread before the worker starts, so
                                        // feedback does not wait for the network.
                                        v.startAnimation(buttonClick);

                                        // Descarga el PDF asociado y lo abre con un visor externo
                                        final Thread iniciar = new Thread(new Runnable() {
                                            @SuppressLint("NewApi") @Override
                                            public void run() {
                                                try {
                                                    // Builds the address from the server base, ficheros/
                                                    // and the second file name, which is also reused as
                                                    // the local file name.
                                                    URL url = new URL(oGeneral.SERVIDOR + "ficheros/" + fichero2);
                                                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                                    urlConnection.setRequestMethod("GET");
                                                    urlConnection.setDoOutput(false);
                                                    urlConnection.connect();
                                                    File SDCardRoot = Environment.getExternalStorageDirectory();
                                                    // The server-supplied name is checked here before
                                                    // any file is created. A rejected name throws, and
                                                    // the catch below reports it.
                                                    File file = ficheroEnCarpeta(new File(SDCardRoot + "/" + Environment.DIRECTORY_DOWNLOADS), fichero2);

                                                    // Opening the stream truncates any existing file of
                                                    // that name, so a second tap overwrites the first
                                                    // download.
                                                    FileOutputStream fileOutput = new FileOutputStream(file);
                                                    InputStream inputStream = urlConnection.getInputStream();
                                                    byte[] buffer = new byte[1024];
                                                    int bufferLength = 0;
                                                    // Reads up to 1024 bytes per pass until read returns
                                                    // -1; a 3000-byte file is written as 1024, 1024 and
                                                    // 952 bytes.
                                                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                                                        fileOutput.write(buffer, 0, bufferLength);
                                                    }
                                                    fileOutput.close();
                                                    inputStream.close();
                                                    urlConnection.disconnect();
                                                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                                                    // Grants the chosen viewer read access to the
                                                    // content URI built next.
                                                    objIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    // Throws if no FileProvider with this authority
                                                    // covers the Downloads path; the catch below reports
                                                    // that as a toast.
                                                    Uri contentUri = FileProvider.getUriForFile(popups.this, "es.seltavo.repuestos.provider", file);
                                                    objIntent.setDataAndType(contentUri, "application/pdf");

                                                    // When no app can open application/pdf,
                                                    // ActivityNotFoundException is caught and shown like
                                                    // any other failure.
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
							ImageView imagen = new ImageView(popups.this.getApplicationContext());

                            // Starts one download task per image. The view is attached at once and
                            // its bitmap arrives when the task finishes, possibly out of list
                            // order.
                            new DownloadImageTask(imagen).execute(oGeneral.SERVIDOR + "ficheros/" + fichero1);
                            // anchoImagenes sets the row height, giving a near-square slot;
                            // CENTER_INSIDE scales a larger bitmap down without cropping.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, anchoImagenes);
                            layoutParams.gravity = Gravity.TOP;
                            imagen.setLayoutParams(layoutParams);
                            imagen.setPadding(0, 0, 0, 0);
                            imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            
                            // Same download-and-open handler as the banner branch, attached to the
                            // image.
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
                                                    Uri contentUri = FileProvider.getUriForFile(popups.this, "es.seltavo.repuestos.provider", file);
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
					
					// Attached only once the whole loop has finished.
					scrollPopups.addView(content);
				    scrollPopups.setVisibility(View.VISIBLE);
				    // The close button and title are revealed only together with a non-empty list.
				    btnCerrar.setVisibility(View.VISIBLE);
				    lblTitulo.setVisibility(View.VISIBLE);
				} else {
                    // A null or empty array hides the list, the close button and the title.
                    scrollPopups.setVisibility(View.INVISIBLE);
                    btnCerrar.setVisibility(View.INVISIBLE);
                    lblTitulo.setVisibility(View.INVISIBLE);
				}
			} catch (Exception ex) {
				Log.d("ERROR", ex.getMessage());
			}
		}
	}	
	
	// Carga una imagen remota en un ImageView
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * View that receives the decoded bitmap on the main thread.
		 */
		ImageView bmImage;
		public DownloadImageTask(ImageView destino) {
			this.bmImage = destino;
		}
				
		/**
		 * Downloads and decodes the image at the given URL. An exception leaves bitmap null, and
		 * decodeStream also returns null for undecodable data.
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
				// With a null bitmap the view stays blank but keeps its reserved row height.
				bmImage.setImageBitmap(resultado);
				bmImage.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				Log.e("Error", ex.getMessage());
			}				
		}
	}	
}
