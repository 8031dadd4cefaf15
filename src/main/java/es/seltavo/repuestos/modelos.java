/*
 * Shows a brand spinner and, for the chosen brand, a tappable list of vehicle models, then sends
 * the user on to another screen with the chosen model's data. GetMarcas fills the spinner in the
 * background and preselects the brand saved under AA_MARCA. Choosing a brand saves it, sets the
 * brand logo and starts GetModelos, which loads that brand's models and draws one label per model.
 * Both loaders add AA_CODIGO_MOTOR to their request when it is set. Tapping a model writes its
 * details to the default SharedPreferences and opens caracteristicas or productos, depending on
 * whether it has a ktype.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class modelos extends AppCompatActivity {

    /**
     * Helper that loads server data, fills the drawer header and handles drawer menu clicks.
     */
    general oGeneral;
    ProgressBar pbHeaderProgress;

    /**
     * Fades a tapped model label from full to half opacity as touch feedback.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;

    /**
     * Spinner contents: a blank placeholder at index 0, then one ObjetosClase per manufacturer.
     */
    LinkedList listaMarcas = new LinkedList();
    /**
     * Brand in use: first the saved AA_MARCA value, later the spinner's selected text; GetModelos
     * sends it to the server.
     */
    String sMarca = "";
    /**
     * Spinner position of the saved brand, or 0 (the blank entry) when there is no match.
     */
    int MARCA_SELECCION = 0;

    /**
     * Written by GetModelos on its background thread and read in its onPostExecute.
     */
    JSONArray jsonModelos = null;
    /**
     * Label of the model highlighted last, so the next tap can turn it grey again.
     */
    TextView lblModelo_aux = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modelos);

        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        pbHeaderProgress.setVisibility(View.VISIBLE);

        oGeneral = new general(getApplicationContext());

        // Read before GetMarcas starts, because GetMarcas compares each manufacturer with this
        // value to find the entry to preselect.
        sMarca = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AA_MARCA", "");

        new GetMarcas().execute();

        final Spinner lstMarcas = (Spinner) findViewById(R.id.lstMarcas);
        lstMarcas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the blank placeholder, so choosing it clears the model list
                // instead of loading one.
                if (position != 0)
                {
                    try
                    {
                        pbHeaderProgress.setVisibility(View.VISIBLE);

                        // The item's toString gives the ObjetosClase nombre, which is the
                        // manufacturer name as the server sent it.
                        sMarca =  lstMarcas.getSelectedItem().toString();

                        if (!sMarca.equals(""))
                        {
                            // Builds the drawable name from the brand: lower case, spaces to
                            // underscores, and the punctuation listed here removed. For example
                            // "Alfa Romeo" gives "alfa_romeo" and "Mercedes-Benz" gives
                            // "mercedesbenz". GetMarcas normalises names the same way when it
                            // matches the saved brand.
                            String sPathImage = sMarca.toLowerCase().replace(" ", "_").replace(".", "").replace("-", "").replace("(", "").replace(")", "").replace(",", "").replace("?", "").replace("¿", "");

                            /// Guardo en el objeto compartido el tipo de marca que se ha seleccionado
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putString("AA_MARCA", sMarca);
                            // commit writes synchronously, so the brand is already stored when
                            // GetModelos or a later screen reads it.
                            editor.commit();

                            ImageView imgMarca = (ImageView) findViewById(R.id.imgMarca);
                            // getIdentifier returns 0 when no drawable has that name, and a
                            // resource id of 0 clears the background.
                            imgMarca.setBackgroundResource(getApplicationContext().getResources().getIdentifier(sPathImage, "drawable", getApplicationContext().getPackageName()));

                            new GetModelos().execute();
                        }
                    }
                    catch (Exception e) { }
                }
                else
                {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layoutModelos);
                    layout.removeAllViews();

                    pbHeaderProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // MENU
        final NavigationView navView = (NavigationView) findViewById(R.id.navview);
        // The drawer header view is passed to the helper to show the name.
        View headerView = navView.getHeaderView(0);
        oGeneral.putName(headerView);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navViewListener = findViewById(R.id.navview);

        Menu menu = navView.getMenu();
        menu.getItem(0).setChecked(true);

        ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
        imageMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The drawer opens from the end edge, so the menu icon and drawer are on the same
                // side.
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        navViewListener.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // Menu clicks go to the shared helper, and its boolean is the listener's
                        // return value.
                        return oGeneral.menu(menuItem, drawerLayout);
                    }
                }
        );
    }

    /**
     * Loads the models of the brand in sMarca in the background, then on the main thread redraws
     * layoutModelos and shows or hides the no-models message.
     */
    private class GetModelos extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            final String MODELOS_URL = "app/modelos";

            // Underscores become spaces again before sending. With sMarca "ALFA ROMEO" and engine
            // code "X1", sParam is "sMarca=ALFA ROMEO&sCodigoMotor=X1". With no engine code it is
            // only "sMarca=ALFA ROMEO".
            final String sParametros = "sMarca="+ sMarca.replace("_", " ");
            String sCodigoMotor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AA_CODIGO_MOTOR", "");

            String sParam = sParametros;
            if (! sCodigoMotor.equals(""))
                sParam = sParam + "&sCodigoMotor=" + sCodigoMotor;

            // The result stays in the field because doInBackground returns nothing, and
            // onPostExecute reads it from there.
            jsonModelos = oGeneral.loadData(MODELOS_URL, sParam);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try
            {
                LinearLayout layout = (LinearLayout) findViewById(R.id.layoutModelos);
                // Clearing first keeps lists from piling up when brands are changed one after
                // another.
                layout.removeAllViews();

                pintarModelos(jsonModelos, layout);

                // SI NO HAY MODELOS MOSTRAR MENSAJE
                LinearLayout layoutSinModelos = findViewById(R.id.layoutSinModelos);

                // The no-models message shows for a null result and for an empty array, which
                // pintarModelos hides.
                if (jsonModelos == null || jsonModelos.length() == 0)
                    layoutSinModelos.setVisibility(View.VISIBLE);
                else
                    layoutSinModelos.setVisibility(View.INVISIBLE);

                pbHeaderProgress.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                Log.d("ERROR", e.getMessage());
            }
        }

        /**
         * Builds a vertical block with a "MODELOS" header and one clickable label per model, then
         * adds it to layoutPadre. On a null or empty array it only hides layoutPadre. Any
         * exception is only logged, so labels built before the failure are lost with the
         * unattached block.
         */
        private void pintarModelos(JSONArray jsonArray, LinearLayout layoutPadre)
        {
            try
            {
                if (jsonArray != null && jsonArray.length() > 0)
                {
                    // LAYOUT PADRE
                    LinearLayout layout = new LinearLayout(getApplicationContext());
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(0, 0, 0, 0);
                    layout.setGravity(Gravity.CENTER);

                    // TITULO
                    TextView lblTitulo = new TextView(getApplicationContext());
                    lblTitulo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lblTitulo.setText("MODELOS");
                    lblTitulo.setGravity(Gravity.LEFT);
                    lblTitulo.setTextColor(Color.parseColor("#414141"));
                    lblTitulo.setBackgroundColor(Color.parseColor("#e7e7e7"));
                    lblTitulo.setTextSize(18);
                    lblTitulo.setPadding(20, 10, 0, 10);
                    lblTitulo.setTypeface(fuenteNormal);
                    layout.addView(lblTitulo);

                    // --------------
                    // MODELOS
                    // --------------
                    for (int i=0; i < jsonArray.length(); i++)
                    {
                        // LINEA
                        final LinearLayout layoutLinea = new LinearLayout(getApplicationContext());
                        // A full-width strip 3 pixels high, used as the gap before each model
                        // label.
                        layoutLinea.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
                        layoutLinea.setOrientation(LinearLayout.VERTICAL);
                        layout.addView(layoutLinea);

                        JSONObject oJSon =  jsonArray.getJSONObject(i);

                        final String sModelo = oJSon.get("modelo").toString();
                        // A JSON null comes back from get as the text "null", so that text is
                        // treated as missing and becomes an empty string. The same test is used
                        // for cv, motorcode, kw, cc and motor.
                        final String sKType = (oJSon.has("ktype") && !oJSon.get("ktype").toString().equals("null")) ? oJSon.get("ktype").toString() : "";

                        String sCV = "";
                        String sHP = "";
                        if (oJSon.has("cv"))
                        {
                            if (!oJSon.get("cv").toString().equals("null")) {
                                // The label suffix is built from cv and motorcode. With cv 90 and
                                // motorcode "AB12", sCV becomes " | 90 CV  | AB12" and the label
                                // reads "Golf | 90 CV  | AB12". sHP keeps only the bare "90" for
                                // the preferences.
                                sCV = " | " + oJSon.get("cv").toString() + " CV ";
                                sHP = oJSon.get("cv").toString();
                            }
                        }

                        String sCodMotor="";
                        if (oJSon.has("motorcode") && !oJSon.get("motorcode").toString().equals("null"))
                        {
                            sCV = sCV + " | " + oJSon.get("motorcode").toString();
                            sCodMotor = oJSon.get("motorcode").toString();
                        }

                        final String sKW     = (oJSon.has("kw") && !oJSon.get("kw").toString().equals("null")) ? oJSon.get("kw").toString() : "";
                        final String sCC     = (oJSon.has("cc") && !oJSon.get("cc").toString().equals("null")) ? oJSon.get("cc").toString() : "";
                        final String sMotor  = (oJSon.has("motor") && !oJSon.get("motor").toString().equals("null")) ? oJSon.get("motor").toString() : "";

                        final TextView lblModelo = new TextView(getApplicationContext());
                        lblModelo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        lblModelo.setText(sModelo + sCV);
                        lblModelo.setGravity(Gravity.LEFT);
                        lblModelo.setTextColor(Color.parseColor("#6d6d6d"));
                        lblModelo.setBackgroundColor(Color.parseColor("#e7e7e7"));
                        lblModelo.setTextSize(14);
                        lblModelo.setPadding(20, 10, 0, 10);
                        lblModelo.setTypeface(fuenteNormal);

                        // sHP and sCodMotor can be reassigned above, so the anonymous listener
                        // below can only capture them through these final copies.
                        final String sHPSel = sHP;
                        final String sCodigoMotor = sCodMotor;

                        View.OnClickListener o = new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    v.startAnimation(buttonClick);

                                    // ---------------------------------
                                    // CAMBIAR COLOR AL SELECCIONADO
                                    // ---------------------------------
                                    if (lblModelo_aux != null)
                                        lblModelo_aux.setBackgroundColor(Color.parseColor("#e7e7e7"));

                                    lblModelo_aux = lblModelo;
                                    lblModelo.setBackgroundColor(Color.parseColor("#0ccec0"));

                                    // GUARDO EL MODELO SELECCIONADO
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                    editor.putString("AA_MODELO", sModelo);

                                    // Without a ktype, every engine detail key is blanked so that
                                    // values from an earlier model are not left behind, and the
                                    // user goes to caracteristicas. With a ktype, the details are
                                    // saved and the user goes to productos.
                                    if (sKType.equals(""))  {
                                        // GUARDO LOS DATOS EN EL APLICACION SHARED PREFERENCES
                                        editor.putString("AA_KTYPE", "");
                                        editor.putString("AA_KW", "");
                                        editor.putString("AA_HP", "");
                                        editor.putString("AA_DESPLAZAMIENTO", "");
                                        editor.putString("AA_MOTOR", "");
                                        editor.putString("AA_CODMOTOR", "");

                                        // Committed before startActivity so the next screen reads
                                        // the new values.
                                        editor.commit();

                                        // DIRIJIRSE A CARACTERISTICAS
                                        Intent intent = new Intent(getApplicationContext(), caracteristicas.class);
                                        startActivity(intent);
                                    }
                                    else  {
                                        // GUARDO EL KTYPE SELECCIONADO
                                        editor.putString("AA_KTYPE", sKType);

                                        // GUARDO LOS DATOS EN EL APLICACION SHARED PREFERENCES
                                        editor.putString("AA_KW", sKW);
                                        editor.putString("AA_HP", sHPSel);
                                        editor.putString("AA_DESPLAZAMIENTO", sCC);
                                        editor.putString("AA_MOTOR", sMotor);
                                        editor.putString("AA_CODMOTOR", sCodigoMotor);

                                        editor.commit();

                                        // DIRIJIRSE A PRODUCTOS
                                        Intent intent = new Intent(getApplicationContext(), productos.class);
                                        startActivity(intent);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        lblModelo.setOnClickListener(o);

                        layout.addView(lblModelo);
                    }

                    // The whole block is attached at once, after every label has been built.
                    layoutPadre.addView(layout);
                    layoutPadre.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hides the container. onPostExecute still shows the no-models message for
                    // this case.
                    layoutPadre.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e)
            {
                Log.d("ERROR",  e.getMessage());
            }
        }
    }


    /**
     * Loads the manufacturer list in the background and finds which entry matches the saved brand.
     * Back on the main thread it sets the spinner adapter and applies that selection. Because the
     * list is only appended to, each run adds its entries after what is already there.
     */
    private class GetMarcas extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                final String MARCAS_URL = "app/marcas";

                /// BUSCO SI LA APLICACION TIENE UN FILTRO DE MOTOR
                String sCodigoMotor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AA_CODIGO_MOTOR", "");

                // Without an engine filter the request has no parameters. With one it is
                // "sCodigoMotor=<code>".
                String sParametro = "";
                if (! sCodigoMotor.equals(""))
                    sParametro = "sCodigoMotor="+ sCodigoMotor;

                JSONArray jsonArray = oGeneral.loadData(MARCAS_URL, sParametro);

                // Instanciamos el primer item del spinner
                listaMarcas.add(0, "");

                // Each manufacturer is normalised with the same rules as the drawable name, so a
                // saved "Alfa Romeo" matches "ALFA ROMEO". If the match is the third manufacturer
                // (i = 2), MARCA_SELECCION becomes 3 because of the blank entry at 0. If several
                // entries match, the last one wins.
                for (int i=0; i < jsonArray.length(); i++)
                {
                    /// SACO LA DESCRIPCION
                    JSONObject oJSon =  jsonArray.getJSONObject(i);
                    // A missing "fabricante" key throws, which ends the loop and leaves only the
                    // entries added so far.
                    String sFabricante   = oJSon.get("fabricante").toString();

                    /// COMPRUEBO SI ES LA MARCA SELECCIONADA
                    String sMarcaSel = sFabricante.toLowerCase().replace(" ", "_").replace(".", "").replace("-", "").replace("(", "").replace(")", "").replace(",", "").replace("?", "").replace("¿", "");
                    String sMarcaPre = sMarca.toLowerCase().replace(" ", "_").replace(".", "").replace("-", "").replace("(", "").replace(")", "").replace(",", "").replace("?", "").replace("¿", "");

                    if (sMarcaSel.equals(sMarcaPre))
                        MARCA_SELECCION = i+1;  // ME MUEVO UNO MAS, YA QUE EL PRIMER ELEMENTO SIEMPRE ES EL VACIO

                    // AGREGO EL ELEMENTO A LA LISTA
                    listaMarcas.add(new ObjetosClase(sFabricante, sFabricante));
                }
            }
            catch (Exception e)
            {
                // doInBackground corre fuera del hilo principal: el aviso se muestra en el principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Spinner spinner = (Spinner) findViewById(R.id.lstMarcas);

            // CARGO LA LISTA AL SPINNER
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(modelos.this, R.layout.spinner_item, listaMarcas);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // When no brand matches, the spinner stays on the blank placeholder. Selecting a real
            // entry here starts the listener from onCreate, which saves the brand and loads its
            // models.
            if (MARCA_SELECCION != 0)
                spinner.setSelection(MARCA_SELECCION);
        }
    }

    /**
     * A spinner entry. Both fields hold the manufacturer name, and toString returns nombre, which
     * is both the displayed text and the value read back as sMarca.
     */
    public class ObjetosClase
    {
        String id;
        String nombre;

        public ObjetosClase(String id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }

        public String toString() {
            return nombre;
        }

        public String getId() {
            return id;
        }
    }

}
