/*
 * Shows the vehicle brands as a grid of logos plus a spinner, and when one is picked it stores the
 * brand in default shared preferences under "AA_MARCA" and opens the modelos activity. onCreate
 * reads "AA_CODIGO_MOTOR" from preferences. When it is set, GetMarcas2 fetches the brands for that
 * engine code and the grid is drawn from the returned names; otherwise GetMarcas fetches all
 * brands for the spinner and the grid is drawn from a built-in list. Each task loads on a
 * background thread, switches to the UI thread to swap the "no brands" layout for the spinner and
 * call pintarMarcas, and hides the header progress bar in onPostExecute.
 */
package es.seltavo.repuestos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by every grid cell; a tap fades the tapped view from full to half opacity.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1.0f, 0.5f);
    /**
     * Spinner items: GetMarcas adds an empty string at index 0 and then ObjetosClase entries on
     * the background thread, and onPostExecute binds the list to the adapter on the UI thread.
     */
    LinkedList<Object> listaMarcas = new LinkedList<>();
    ProgressBar pbHeaderProgress;

    /**
     * An empty string means no engine filter, which makes onCreate run GetMarcas instead of
     * GetMarcas2.
     */
    String AA_CODIGO_MOTOR = "";

    general oGeneral;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        // The bar stays visible until the onPostExecute of whichever task was started hides it.
        pbHeaderProgress.setVisibility(View.VISIBLE);
        oGeneral = new general(getApplicationContext());

        final Spinner lstMarcas = findViewById(R.id.lstMarcas);
        lstMarcas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 holds the empty placeholder entry, so selecting it opens nothing.
                if (position != 0) {
                    try {
                        String sMarca = lstMarcas.getSelectedItem().toString();

                        if (!sMarca.equals("")) {
                            // commit writes synchronously, so the brand is stored before the next
                            // activity is started.
                            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            prefs.putString("AA_MARCA", sMarca);
                            prefs.commit();

                            Intent nuevaVentana = new Intent(getApplicationContext(), modelos.class);
                            startActivity(nuevaVentana);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        AA_CODIGO_MOTOR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AA_CODIGO_MOTOR", "");
        if (!AA_CODIGO_MOTOR.equals("")) {
            new GetMarcas2().execute();
        } else new GetMarcas().execute();




        NavigationView navView = findViewById(R.id.navview);
        View headerView = navView.getHeaderView(0);

        oGeneral.putName(headerView);


        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navview);

        // Marks the first drawer entry as the current screen.
        MenuItem menuSelect = navView.getMenu().getItem(0);
        menuSelect.setChecked(true);

        ImageView imageMenu = findViewById(R.id.imageMenu);

        imageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is opened from the end edge, so its layout gravity must match END.
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The helper's return value tells NavigationView whether to show the
                        // tapped item as selected.
                        return oGeneral.menu(menuItem, drawerLayout);
                    }
                });

    }

    /**
     * Rebuilds the logo grid. A null argument selects the built-in list of 30 drawable names and
     * shows the spinner; a non-null array is used as given and hides the spinner. Each name must
     * match a drawable resource name, because it is used both for the logo lookup and as the
     * stored brand.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void pintarMarcas(final String listaMarcas[]) {
        try {

            final Spinner lstMarcas = findViewById(R.id.lstMarcas);
            String asMarcas[] = null;
            if (listaMarcas == null) {
                String sMarcas[] = {"alfa_romeo", "audi", "bmw", "chevrolet", "citroen", "dacia", "dodge", "fiat", "ford", "honda", "hyundai", "iveco", "jeep", "kia", "land_rover", "lexus", "mazda", "mercedesbenz", "mini", "opel", "peugeot", "renault", "rover", "saab", "seat", "subaru", "suzuki", "toyota", "volvo", "volkswagen"};
                asMarcas = sMarcas;
                lstMarcas.setVisibility(View.VISIBLE);

            } else {
                asMarcas = listaMarcas;
                lstMarcas.setVisibility(View.INVISIBLE);

            }

            LinearLayout layoutMarcas = findViewById(R.id.layoutMarcas);
            // Clearing first keeps repeated calls from stacking several grids.
            layoutMarcas.removeAllViews();
            LinearLayout btnTag = null;
            LinearLayout fila = null;
            int iBuclePosition = 0;
            int iFilasColumnas = 0;
            LinearLayout.LayoutParams tableRowParms = null;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int anchoPantalla = metrics.widthPixels;
            // Portrait screens get 5 cells per row and landscape screens 8; 10 px are then taken
            // off the width used for sizing.
            if (anchoPantalla < metrics.heightPixels) iFilasColumnas = 5;
            else iFilasColumnas = 8;
            anchoPantalla -= 10;

            LinearLayout contenedor = new LinearLayout(getApplicationContext());
            contenedor.setLayoutParams(new LinearLayout.LayoutParams(anchoPantalla, LinearLayout.LayoutParams.WRAP_CONTENT));
            contenedor.setOrientation(LinearLayout.VERTICAL);
            contenedor.setPadding(0, 0, 0, 0);
            contenedor.setGravity(Gravity.CENTER);

            // A new row starts whenever i modulo the column count is 0, and the finished row is
            // added at that point; the last row is added after the loop. Example: 12 names with 5
            // columns start rows at i = 0, 5 and 10, which gives rows of 5, 5 and 2.
            for (int i = 0; i < asMarcas.length; i++) {
                iBuclePosition = i % iFilasColumnas;

                if (iBuclePosition == 0) {
                    if (i != 0) {
                        contenedor.addView(fila);
                    }
                    fila = new LinearLayout(getApplicationContext());
                    tableRowParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tableRowParms.gravity = Gravity.LEFT;
                    fila.setLayoutParams(tableRowParms);
                    fila.setOrientation(LinearLayout.HORIZONTAL);
                    fila.setPadding(0, 0, 0, 0);
                }
                btnTag = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams btnParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnParms.gravity = Gravity.CENTER;

                btnTag.setLayoutParams(btnParms);
                btnTag.setOrientation(LinearLayout.VERTICAL);
                btnTag.setPadding(18, 30, 0, 0);

                // Final copies let each listener capture its own array and index.
                final String[] vMarcas = asMarcas;
                final int iPosicion = i;
                btnTag.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("WrongConstant")
                    public void onClick(View v) {
                        try {
                            v.startAnimation(buttonClick);

                            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            prefs.putString("AA_MARCA", vMarcas[iPosicion]);
                            // Clears any stored reference, so the next screen starts from the
                            // brand alone.
                            prefs.putString("AA_REFERENCIA", "");
                            prefs.commit();

                            Intent nuevaVentana = new Intent(getApplicationContext(), modelos.class);
                            startActivity(nuevaVentana);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ("ERROR" + ex.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                ImageView img = new ImageView(getApplicationContext());
                // Square logos sized to fill a row. Example: a 1080 x 1920 portrait screen gives a
                // width of 1070 and 5 columns, so 1070 / 5 - 20 = 194 px per side.
                LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(anchoPantalla / iFilasColumnas - 20, anchoPantalla / iFilasColumnas - 20);
                paramsImg.gravity = Gravity.CENTER;
                // getIdentifier looks the name up among the app's drawables and returns 0 when
                // there is no match, which leaves the image without a background.
                img.setBackgroundResource(getResources().getIdentifier(asMarcas[i], "drawable", getApplicationContext().getPackageName()));
                img.setLayoutParams(paramsImg);
                img.setPadding(0, 0, 0, 0);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                btnTag.addView(img);

                fila.addView(btnTag);
            }
            contenedor.addView(fila);
            layoutMarcas.addView(contenedor);
            layoutMarcas.setVisibility(View.VISIBLE);


        } catch (Exception ex) {

            // Any failure while building the grid is only logged, so the layout may stay partly
            // built.
            Log.d("ERROR", ex.getMessage());
        }

    }

    /**
     * Loads all brands by sending an empty sCodigoMotor. The fabricante field is used as both id
     * and label of each spinner item.
     */
    private class GetMarcas extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONArray objetoJSON = oGeneral.loadData("app/marcas", "sCodigoMotor=");

                if (objetoJSON != null && !objetoJSON.equals("")) {
                    // Index 0 is the blank entry that the spinner listener skips.
                    listaMarcas.add(0, "");
                    for (int i = 0; i < objetoJSON.length(); i++) {
                        JSONObject registro = objetoJSON.getJSONObject(i);
                        listaMarcas.add(new ObjetosClase(registro.get("fabricante").toString(), registro.get("fabricante").toString()));
                    }
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout layoutSinMarcas = findViewById(R.id.layoutSinMarcas);
                        Spinner lstMarcas = findViewById(R.id.lstMarcas);

                        layoutSinMarcas.setVisibility(View.GONE);
                        lstMarcas.setVisibility(View.VISIBLE);

                        // The grid is drawn from the built-in list, not from the fetched names,
                        // which feed only the spinner.
                        pintarMarcas(null);
                    }
                });

            } catch (Exception ex) {
                // doInBackground corre fuera del hilo principal: el aviso se muestra en el principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), ("ERROR" + ex.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Spinner lstMarcas = findViewById(R.id.lstMarcas);

            // ArrayAdapter labels each item with toString, which is the empty string for the
            // placeholder and the name for ObjetosClase.
            ArrayAdapter<Object> comboAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_item, listaMarcas);
            comboAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lstMarcas.setAdapter(comboAdapter);

            // Runs on the UI thread after doInBackground, whether or not loading succeeded.
            pbHeaderProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Loads only the brands linked to the stored engine code and draws the grid from them, without
     * filling the spinner list.
     */
    private class GetMarcas2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                // URL-encoding keeps spaces and reserved characters in the code from breaking the
                // query string.
                String sParametros = "sCodigoMotor=" + URLEncoder.encode(AA_CODIGO_MOTOR, "UTF-8");
                JSONArray objetoJSON = oGeneral.loadData("app/marcas", sParametros);

                // A null or empty result falls to the else branch, which shows the "no brands"
                // layout and hides the spinner.
                if (objetoJSON != null && objetoJSON.length() > 0) {
                    final String[] listaMarcas = new String[objetoJSON.length()];
                    for (int i = 0; i < objetoJSON.length(); i++) {
                        JSONObject registro = objetoJSON.getJSONObject(i);
                        // Turn the maker name into its drawable resource name
                        listaMarcas[i] = registro.get("fabricante").toString().toLowerCase().replace(" ", "_").replace("-", "");

                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout layoutSinMarcas = findViewById(R.id.layoutSinMarcas);
                            Spinner lstMarcas = findViewById(R.id.lstMarcas);

                            layoutSinMarcas.setVisibility(View.GONE);
                            // pintarMarcas receives a non-null array, so it sets the spinner
                            // invisible right after this line.
                            lstMarcas.setVisibility(View.VISIBLE);

                            pintarMarcas(listaMarcas);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout layoutSinMarcas = findViewById(R.id.layoutSinMarcas);
                            Spinner lstMarcas = findViewById(R.id.lstMarcas);

                            layoutSinMarcas.setVisibility(View.VISIBLE);
                            lstMarcas.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception ex) {
                // doInBackground corre fuera del hilo principal: el aviso se muestra en el principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), ("ERROR" + ex.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress bar on every outcome, including the empty and error cases.
            pbHeaderProgress.setVisibility(View.GONE);

        }
    }


    /**
     * A spinner item that pairs an id with a display name. toString returns the name because
     * ArrayAdapter uses it as the label.
     */
    public class ObjetosClase {
        String id, nombre;

        public ObjetosClase(String id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }


        @Override
        public String toString() {
            return nombre;
        }

        public String getId() {
            return id;
        }
    }
}
