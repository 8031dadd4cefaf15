/*
 * Shows a two-column grid of superfamilies fetched through oGeneral and lets the user pick one.
 * onCreate loads two fonts, shows the progress bar, starts GetSuperfamilias and sets up the side
 * drawer. GetSuperfamilias loads a JSON array on a worker thread into the shared field
 * jsonSuperfamilias; back on the UI thread it builds the grid, toggles the no-data panel and hides
 * the progress bar. Each cell starts its own DownloadImageTask for its picture under
 * oGeneral.SERVIDOR plus "ficheros/". Tapping a cell stores the superfamily code and car filter in
 * default shared preferences, blanks the reference and vehicle keys, and opens productos when
 * filtro_coche is "S", otherwise MainActivity.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class superfamilias extends AppCompatActivity {
	// Defino objetos a utilizar
	general oGeneral;

	ProgressBar pbHeaderProgress;

	final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
	/**
	 * Both fonts are loaded from assets in onCreate; the title font is applied to each cell's
	 * name.
	 */
	Typeface fuenteTitulo= null;
	Typeface fuenteNormal = null;

	/**
	 * Written by GetSuperfamilias on its worker thread and read in its onPostExecute; stays null
	 * until then.
	 */
	JSONArray jsonSuperfamilias = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_superfamilias);

		//Cargo las fuentes
		fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
		fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

		// Cargo zona progreso
		this.pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
		this.pbHeaderProgress.setVisibility(View.VISIBLE);

		//Cargo la clase general
		oGeneral = new general(getApplicationContext());

		// Cargo superfamilias
		new GetSuperfamilias().execute();

		// Cargo el menu
		NavigationView navview = findViewById(R.id.navview);
		View headerView = navview.getHeaderView(0);

		oGeneral.putName(headerView);

		final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		final NavigationView navigationView = findViewById(R.id.navview);

		// Selecciono la opcion
		Menu menu = navview.getMenu();
		MenuItem item = menu.getItem(0);
		item.setChecked(true);

		// Defino la imagen
		ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
		imageMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.END);
			}
		});

		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						return oGeneral.menu(menuItem,drawerLayout);
					}
				});
	}

	/**
	 * Loads one bitmap from a URL off the UI thread and sets it as the background of the ImageView
	 * it was built with.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				// Any failure opening or reading the URL is logged and the task returns null
				// instead of throwing.
				InputStream in = new URL(urldisplay).openStream();
				// decodeStream returns null when the bytes are not a decodable image.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			try {
				// The bitmap goes in as the background and only then is the view made visible;
				// failures here are logged, not shown to the user.
				Drawable drawable = new BitmapDrawable(getResources(), result);
				bmImage.setBackground(drawable);
				bmImage.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
		}
	}

	private class GetSuperfamilias extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... none) {
			// Pedimos las superfamilias
			jsonSuperfamilias = oGeneral.loadData("app/superfamilias", "");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				//Pintamos los datos
				LinearLayout layoutSuperfamilias = superfamilias.this.findViewById(R.id.layoutSuperfamilias);
				// Removing old children first keeps a repeated load from stacking a second grid.
				layoutSuperfamilias.removeAllViews();
				pintarSuperfamilias(jsonSuperfamilias, layoutSuperfamilias);

				// Mostrar si no encuentra datos
				LinearLayout oSinDatos = findViewById(R.id.layoutSinSuperfamilias);

				// The no-data panel shows for a null result and for an empty array, whose grid
				// is made INVISIBLE.
				if (jsonSuperfamilias == null || jsonSuperfamilias.length() == 0) {
					oSinDatos.setVisibility(View.VISIBLE);
				} else {
					oSinDatos.setVisibility(View.GONE);
				}

				// Oculto la imagen de espera
				pbHeaderProgress.setVisibility(View.GONE);
			} catch (Exception ex) {
				// If anything above throws, the hide step is skipped and the progress bar stays
				// visible.
				Log.d("ERROR", ex.getMessage());
			}
		}

		/**
		 * Builds the grid into principal: a vertical container of horizontal rows, each holding up
		 * to SUPERFAMILIAS_ANCHO cells of image plus name.
		 */
		private void pintarSuperfamilias(JSONArray superfamiliasJson, LinearLayout principal) {
			try {
				if (superfamiliasJson != null && superfamiliasJson.length() > 0) {
					// Number of cells per row.
					final byte SUPERFAMILIAS_ANCHO = 2;

					//Obtengo el tamaño del display
					final DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

					int margenes = 5;
					// Example: a 1080 px wide display gives 1080 - 10 = 1070 px of usable width.
					int display_width = displaymetrics.widthPixels - (margenes * 2); // Los 5 marcan el margen por cada lado
					int display_height = displaymetrics.heightPixels;

					// Cargo el layout
					LinearLayout layout = new LinearLayout(getApplicationContext());
					LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.setLayoutParams(para);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(0,0,0,0);
					layout.setGravity(Gravity.CENTER);
					LinearLayout layoutFila = new LinearLayout(getApplicationContext());

					for (int intIndex = 0; intIndex < superfamiliasJson.length(); intIndex++) {
						// Saco los datos del json
						JSONObject dato = superfamiliasJson.getJSONObject(intIndex);

						// JSONObject.get throws when a key is missing; the outer catch then logs
						// it and stops, before anything is added to principal.
						final String codigo = dato.get("codigo").toString();
						final String nombre = dato.get("nombre").toString();
						final String imagen = dato.get("imagen").toString();
						final String filtro_coche = dato.get("filtro_coche").toString();

						// Si es par una nueva fila
						if (intIndex % SUPERFAMILIAS_ANCHO == 0) {
							LinearLayout.LayoutParams linFilaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							linFilaParams.gravity = Gravity.LEFT;
							layoutFila.setLayoutParams(linFilaParams);
							layoutFila.setOrientation(LinearLayout.HORIZONTAL);
							layoutFila.setPadding(0, 5, 0, 5);
						}

						// Agrego el layout interno
						LinearLayout layoutInterno = new LinearLayout(getApplicationContext());
						LinearLayout.LayoutParams linInternoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						linInternoParams.gravity = Gravity.CENTER;
						layoutInterno.setLayoutParams(linInternoParams);
						layoutInterno.setOrientation(LinearLayout.VERTICAL);
						layoutInterno.setPadding(0, 0, 0, 0);
						layoutInterno.setBackgroundResource(R.drawable.customborder);

						// Each listener captures its own cell's final codigo and filtro_coche.
						layoutInterno.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									v.startAnimation(buttonClick);

									// Almaceno la superfamilia
									SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									SharedPreferences.Editor e = shPrefs.edit();
									e.putString("AA_SUPERFAMILIA", codigo);
									// A JSON null turns into the text "null" through toString, so
									// that text is stored as an empty filter.
									if (!filtro_coche.equals("null")) {
										e.putString("AA_FILTRO_COCHE", filtro_coche);
									} else {
										e.putString("AA_FILTRO_COCHE", "");
									}
									e.putString("AA_REFERENCIA", "");

									// The vehicle keys are blanked so only the new superfamily
									// choice remains stored, with no vehicle selected.
									e.putString("AA_MARCA", "");
									e.putString("AA_MODELO", "");
									e.putString("AA_KTYPE", "");
									e.putString("AA_KW", "");
									e.putString("AA_HP", "");
									e.putString("AA_MOTOR", "");
									e.putString("AA_CODMOTOR", "");
									e.putString("AA_DESCRIPCION", "");
									e.putString("AA_CILINDROS", "");
									e.putString("AA_DESDE", "");
									e.putString("AA_HASTA", "");
									// Synchronous commit: the values are stored before the next
									// activity starts.
									e.commit();

									// Only exactly "S" opens productos; "null", an empty value or
									// any other text opens MainActivity.
									if (filtro_coche.equals("S")) {
										Intent intent = new Intent(getApplicationContext(), productos.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(getApplicationContext(), MainActivity.class);
										startActivity(intent);
									}
								} catch (Exception ex) {
									Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						});

						// Agrego la imagen
						ImageView imagen_elemento = new ImageView(getApplicationContext());
						// One download per cell; the image view shows nothing until that task's
						// onPostExecute sets its background.
						new superfamilias.DownloadImageTask(imagen_elemento).execute(oGeneral.SERVIDOR + "ficheros/" + imagen);
						// Square image a third of the usable width: 1070 / 3 = 356 px in the
						// example above.
						LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(display_width / 3, display_width / 3);
						imgParams.gravity = Gravity.CENTER;
						imagen_elemento.setLayoutParams(imgParams);
						imagen_elemento.setPadding(0, 0, 0, 0);
						imagen_elemento.setScaleType(ImageView.ScaleType.CENTER_CROP);

						// Agrego imagen a layout
						layoutInterno.addView(imagen_elemento);

						// Agrego el nombre de la superfamillia
						TextView nombre_elemento = new TextView(getApplicationContext());
						// Name width is (1070 - 30) / 2 = 520 px, wider than the image, so the
						// name sets the cell width; two lines are always reserved.
						nombre_elemento.setLayoutParams(new LinearLayout.LayoutParams(((display_width - (margenes * 6)) / 2), LinearLayout.LayoutParams.MATCH_PARENT));
						nombre_elemento.setText(nombre);
						nombre_elemento.setGravity(Gravity.CENTER);
						nombre_elemento.setTextColor(Color.parseColor("#049a01"));
						nombre_elemento.setTextSize(18l);
						nombre_elemento.setLines(2);
						nombre_elemento.setPadding(0, 0, 0, 0);
						nombre_elemento.setTypeface(fuenteTitulo);

						// Agrego el nombre del elemento al layout
						layoutInterno.addView(nombre_elemento);

						// Agrego el layout interno a la fila
						layoutFila.addView(layoutInterno);

						// Even indexes open a row and add a 10x10 spacer after their cell. Odd
						// indexes close the row, add it, and start a new one. With 3 items, row 1
						// holds 0 and 1, and row 2 holds 2, added after the loop. With an even count,
						// that last add adds an empty row.
						if (intIndex % SUPERFAMILIAS_ANCHO != 0) {
							layout.addView(layoutFila);

							layoutFila = new LinearLayout(getApplicationContext());
						} else {
							LinearLayout espacio = new LinearLayout(getApplicationContext());
							LinearLayout.LayoutParams espacioParams = new LinearLayout.LayoutParams(10, 10);
							espacio.setLayoutParams(espacioParams);
							espacio.setOrientation(LinearLayout.VERTICAL);
							layoutFila.addView(espacio);
						}
					}
					layout.addView(layoutFila);

					// The grid is attached only after the loop ends, so a failure partway through
					// adds nothing.
					principal.addView(layout);
					principal.setVisibility(View.VISIBLE);
				} else {
					// For a null or empty array the host layout keeps its space but is hidden.
					principal.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				Log.d("ERROR", e.getMessage());
			}
		}
	}
}
