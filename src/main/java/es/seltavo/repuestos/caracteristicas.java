/*
 * Lets the user pick a brand and then a model from two spinners, and shows a table of that model's
 * variants. Choosing a variant saves its data to the default SharedPreferences and opens
 * productos. onCreate restores the last brand and model and starts GetMarcas. Its onPostExecute
 * auto-selects the remembered brand, which fires the brand handler and starts GetModelos. That
 * task's auto-selection in turn fires the model handler and GetCaracteristicas, which draws the
 * table. The tasks and handlers share state through the activity fields sMarca, sModelo, the two
 * *_SELECCION indexes and jsonCaracteristicas, and an optional AA_CODIGO_MOTOR preference narrows
 * the brand and model lists.
 */
package es.seltavo.repuestos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each list is fetched with oGeneral.loadData on an AsyncTask. The background result goes into a
 * field or list, and onPostExecute reads it on the main thread.
 */
public class caracteristicas extends AppCompatActivity {

    // VARIABLES GENERALES
    ProgressBar pbHeaderProgress;
    /**
     * Fades a tapped variant row from full to half opacity as press feedback. All rows share this
     * one instance.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    /**
     * Created in onCreate, before any task starts, because all three tasks and the drawer handlers
     * call through it.
     */
    general oGeneral;

    // FUENTES
    Typeface fuenteTitulo= null;
    Typeface fuenteNormal= null;

    // MARCAS
    LinkedList listaMarcas = new LinkedList();
    /**
     * Brand name as shown in the spinner, seeded from AA_MARCA. It is read on background threads
     * by GetMarcas (to find the remembered index) and by GetModelos and GetCaracteristicas (as a
     * query value).
     */
    String sMarca = "";
    /**
     * Spinner position of the remembered brand. 0 means no match, because position 0 holds the
     * blank entry; a match at JSON index i is stored as i+1.
     */
    int MARCA_SELECCION = 0;

    // MODELOS
    LinkedList listaModelos = new LinkedList();
    /**
     * Model name from the spinner, seeded from AA_MODELO. Unlike MODELO_SELECCION it is not
     * cleared on a brand change, so the same model name can be re-selected under a new brand.
     */
    String sModelo = "";
    /**
     * Spinner position of the remembered model, with the same meaning as MARCA_SELECCION: 0 is
     * none, JSON index i is i+1.
     */
    int MODELO_SELECCION = 0;

    // CARACTERISTICAS
    JSONArray jsonCaracteristicas = null;

    /**
     * These hold the cells of the last tapped variant row, so that the next tap can paint them
     * gray again before highlighting its own row. They are null until the first tap.
     */
    LinearLayout cell1_aux = null;
    LinearLayout cell2_aux = null;
    LinearLayout cell3_aux = null;
    LinearLayout cell4_aux = null;
    LinearLayout cell5_aux = null;

    /**
     * Order matters: the spinner listeners are attached right after GetMarcas is started but
     * before its onPostExecute can run on this thread. Because of that, its auto-selection reaches
     * the brand handler.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_caracteristicas);

        // FUENTES
        fuenteTitulo = Typeface.createFromAsset(getAssets(),  "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(),  "fonts/Lato-Medium.ttf");

        // PROGRESS
        pbHeaderProgress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        // The brand and model handlers hide this again once their work is queued or done.
        pbHeaderProgress.setVisibility(View.VISIBLE);

        // CARGAMOS VARIABLES GLOBALES
        oGeneral = new general(getApplicationContext());

        // INICIO ---------------------------------------------------------------------------------

        // RECUPERAMOS LA SELECCIÓN ANTERIOR
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Empty strings mean nothing was remembered. An empty name matches no fetched entry, so no
        // spinner is auto-selected.
        sMarca = preferences.getString("AA_MARCA", "");
        sModelo = preferences.getString("AA_MODELO", "");

        // RECUPERAMOS LAS MARCAS PARA RELLENAR EL SPINNER
        new GetMarcas().execute();

        // DEFINIMOS EL LOS EVENTOS DE LOS LISTADOS SPINNER ---------------------------------------

        final Spinner lstMarcas = (Spinner) findViewById(R.id.lstMarcas);
        // Position 0 is the blank entry. Any other position saves the brand, shows its logo,
        // empties the model spinner and table, and fetches that brand's models. Position 0 only
        // does the emptying.
        lstMarcas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressLint({"IntentReset", "ApplySharedPref", "SetTextI18n"})
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // NOS ASEGURAMOS DE QUE HAYA SELECCIONADO UNA MARCA DE LA LISTA (EL POSITION 0 ES VACIO)
                if (position != 0) {
                    // Any exception here is swallowed, so the handler then returns without
                    // fetching models.
                    try{
                        pbHeaderProgress.setVisibility(View.VISIBLE);

                        // RECUPERAMOS EL VALOR SELECCIONADO
                        sMarca =lstMarcas.getSelectedItem().toString();

                        // NOS ASEGURAMOS DE QUE EL VALOR NO SEA VACIO
                        if (!sMarca.equals("")){

                            // NOMBRE DEL RECURSO DEL LOGO DE LA MARCA
                            String sLogoMarca = sMarca
                                    .toLowerCase()
                                    .replace(" ", "_")
                                    .replace(".", "")
                                    .replace("-", "")
                                    .replace("(", "")
                                    .replace(")", "")
                                    .replace(",", "")
                                    .replace("?", "")
                                    .replace("¿", "");

                            // GUARDAMOS LA SELECCIÓN ACTUAL
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            // commit() writes synchronously so the brand survives into the next
                            // visit. The logo name built above maps the brand to a drawable, e.g.
                            // "Alfa Romeo (X)" becomes "alfa_romeo_x". getIdentifier returns 0
                            // when no drawable has that name, and a 0 background resource leaves
                            // the image empty.
                            editor.putString("AA_MARCA", sMarca);
                            editor.commit();

                            ((ImageView) findViewById(R.id.imgMarca)).setBackgroundResource(getApplicationContext().getResources().getIdentifier(sLogoMarca, "drawable", getApplicationContext().getPackageName()));

                            // LIMPIAMOS EL ESPINNER DE LOS MODELOS POR SI HAY ALGUNO CARGADO
                            final Spinner lstModelos = (Spinner) findViewById(R.id.lstModelos);
                            // The old brand's models are dropped before the new fetch.
                            // MODELO_SELECCION is reset so that a stale index is not applied to
                            // the new list unless GetModelos finds the remembered model again.
                            lstModelos.setSelection(0);
                            listaModelos.clear();
                            lstModelos.setAdapter(null);
                            MODELO_SELECCION = 0;

                            ((TableLayout) findViewById(R.id.table_caracteristicas)).removeAllViews();
                            // GetModelos does not show progress, so it is hidden as soon as the
                            // fetch is queued.
                            pbHeaderProgress.setVisibility(View.GONE);

                            // RECUPERAMOS LOS MODELOS DE LA MARCA SELECCIONADA PARA RELLENAR EL SPINNER
                            new GetModelos().execute();

                        }
                    } catch (Exception ignored){}

                } else {

                    // LIMPIAMOS EL ESPINNER DE LOS MODELOS POR SI HAY ALGUNO CARGADO
                    final Spinner lstModelos = (Spinner) findViewById(R.id.lstModelos);
                    // Blank brand: models and table are cleared, but the saved AA_MARCA is left as
                    // it was.
                    lstModelos.setSelection(0);
                    listaModelos.clear();
                    lstModelos.setAdapter(null);
                    MODELO_SELECCION = 0;

                    ((TableLayout) findViewById(R.id.table_caracteristicas)).removeAllViews();
                    pbHeaderProgress.setVisibility(View.GONE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        final Spinner lstModelos = (Spinner) findViewById(R.id.lstModelos);
        // Position 0 is the blank entry. Any other position saves the model and fetches its
        // variants; position 0 just clears the table. GetModelos.onPostExecute calls setSelection,
        // which also lands here.
        lstModelos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressLint({"IntentReset", "ApplySharedPref", "SetTextI18n"})
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // NOS ASEGURAMOS DE QUE HAYA SELECCIONADO UN MODELO DE LA LISTA (EL POSITION 0 ES VACIO)
                if (position != 0) {
                    try {
                        // Progress stays visible until GetCaracteristicas.onPostExecute hides it.
                        pbHeaderProgress.setVisibility(View.VISIBLE);

                        // RECUPERAMOS EL VALOR SELECCIONADO
                        sModelo = lstModelos.getSelectedItem().toString();

                        // NOS ASEGURAMOS DE QUE EL VALOR NO SEA VACIO
                        if (!sModelo.equals("")) {

                            // GUARDAMOS LA SELECCIÓN ACTUAL
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            // Saved synchronously, so GetModelos can re-select this model on a
                            // later visit.
                            editor.putString("AA_MODELO", sModelo);
                            editor.commit();

                            // RECUPERAMOS LAS CARACTERISTICAS DE LA MARCA Y MODELO SELECCIONADOS
                            new GetCaracteristicas().execute();

                        }
                    } catch (Exception ignored) {
                    }
                } else {

                    ((TableLayout) findViewById(R.id.table_caracteristicas)).removeAllViews();
                    // Blank model: the variant table is emptied and progress ends.
                    pbHeaderProgress.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // MENU & HEADER --------------------------------------------------------------------------

        NavigationView navView = findViewById(R.id.navview);
        // The drawer header is the first header view of the navigation view.
        final View headerView = navView.getHeaderView(0);
        oGeneral.putName(headerView);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Looks up the same navigation view as navView, by the same id.
        final NavigationView navViewListener = findViewById(R.id.navview);

        // Marks the first drawer item as checked when the screen opens.
        navView.getMenu().getItem(0).setChecked(true);

        ImageView imgMenu = findViewById(R.id.imageMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened from the end edge, matching GravityCompat.END.
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        navViewListener.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Item handling is delegated to oGeneral.menu. Its boolean tells NavigationView
                // whether to show the item as selected.
                return oGeneral.menu(item, drawerLayout);
            }
        });

    }

    // MODELO DE OBJETOS DE CLASE PARA RELLENAR LOS SPINNER DE FABRICANTES Y MODELOS
    public class ObjetosClase {
        /**
         * Spinner entry. Callers in this class pass the same brand or model name as both id and
         * nombre.
         */
        String id, nombre;

        public ObjetosClase(String idN, String nombreN) {
            this.id = idN;
            this.nombre = nombreN;
        }

        /**
         * ArrayAdapter displays this text, and the spinner handlers read it back through
         * getSelectedItem().toString(). So it is the value that ends up in sMarca and sModelo.
         */
        public String toString() {
            return nombre;
        }

        public String getId() {
            return id;
        }

    }

    // RECUPERAMOS LAS CARACTERISTICAS DE LA MARCA Y MODELO SELECCIONADOS
    @SuppressLint("StaticFieldLeak")
    private class GetCaracteristicas extends AsyncTask<Void, Void, Void> {

        /**
         * Builds a query such as "sMarca=Marca A&sModelo=M1", with underscores in the brand turned
         * into spaces. The result goes into the shared field jsonCaracteristicas rather than the
         * return value.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // CARGAMOS Y PINTAMOS LAS CARACTERISTICAS DEL MODELO DE LA MARCA ELEGIDA
            jsonCaracteristicas = oGeneral.loadData("app/caracteristicas", "sMarca=" +
                    sMarca.replace("_", " ")
                    + "&sModelo=" + sModelo);

            // The JSON is passed to onPostExecute through jsonCaracteristicas.
            return null;
        }

        @SuppressLint({"SetTextI18n", "ApplySharedPref"})
        @Override
        protected void onPostExecute(Void v) {

            try{

                final TableLayout table = (TableLayout) findViewById(R.id.table_caracteristicas);
                // Cleared first so that repeated model selections replace the rows instead of
                // stacking them.
                table.removeAllViews();

                // PINTAMOS LAS CARACTERISTICOS DEL MODELO
                pintarCaracteristicas(jsonCaracteristicas, table);

                final LinearLayout layoutSinCaracteristicas = (LinearLayout) findViewById(R.id.layoutSinCaracteristicas);

                // A null response or an empty array, whose table pintarCaracteristicas hides,
                // shows the "no features" layout.
                if (jsonCaracteristicas == null || jsonCaracteristicas.length() == 0){
                    layoutSinCaracteristicas.setVisibility(View.VISIBLE);
                } else {
                    layoutSinCaracteristicas.setVisibility(View.INVISIBLE);
                }

                // Only reached when drawing and the layout toggle raised no exception.
                pbHeaderProgress.setVisibility(View.GONE);

            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
        }

        @SuppressLint({"SetTextI18n", "ResourceAsColor", "RtlHardcoded", "PrivateResource", "ApplySharedPref"})
        private void pintarCaracteristicas(final JSONArray jArray, final TableLayout table) {

            try {
                // COMPROBAMOS QUE LA RESPUESTA CONTENGA ALGUNA CARACTERISTICA
                if (jArray != null && jArray.length() > 0) {

                    // DEFINIMOS ATRIBUTOS DE LA TABLA PRINCIPAL
                    TableLayout tabla = (TableLayout) findViewById(R.id.table_caracteristicas);
                    // Shown again: a model with no variants left it hidden
                    tabla.setVisibility(View.VISIBLE);
                    // All columns stretch to fill the width. Column 0, the description, may
                    // shrink, so a long description wraps instead of pushing the other columns off
                    // screen.
                    tabla.setStretchAllColumns(true);
                    tabla.setColumnShrinkable(0, true);

                    // DEFINIMOS HEADER
                    final TableRow row = new TableRow(getApplicationContext());
                    // Gray cells with 1-pixel margins on a white row leave white lines between the
                    // cells, forming the grid.
                    row.setBackgroundColor(Color.WHITE);
                    LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(paramsRow);
                    row.setPadding(1, 0, 1, 0); //To visualize vertical separation

                    // CELDA CON DESCRIPCION
                    final TableRow.LayoutParams param = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // One params object is shared by all four header cells, since they use
                    // identical sizes.
                    param.setMargins(1, 1, 1, 1);
                    final LinearLayout contentView = new LinearLayout(getApplicationContext());
                    contentView.setBackgroundColor(Color.GRAY);
                    contentView.setLayoutParams(param);
                    final TextView headerText1 = new TextView(getApplicationContext());
                    // The description column has a blank header.
                    headerText1.setText("");
                    headerText1.setTextColor(Color.WHITE);
                    headerText1.setPadding(5, 5, 5, 5);
                    contentView.addView(headerText1);
                    row.addView(contentView);

                    // CELDA DESDE - HASTA
                    final LinearLayout contentView_desde_hasta = new LinearLayout(getApplicationContext());
                    contentView_desde_hasta.setBackgroundColor(Color.GRAY);
                    contentView_desde_hasta.setLayoutParams(param);
                    contentView_desde_hasta.setGravity(Gravity.CENTER);
                    final TextView headerTextDesdeHasta = new TextView(getApplicationContext());
                    headerTextDesdeHasta.setText("DESDE - HASTA");
                    headerTextDesdeHasta.setTextColor(Color.WHITE);
                    headerTextDesdeHasta.setPadding(5, 5, 5, 5);
                    contentView_desde_hasta.addView(headerTextDesdeHasta);
                    row.addView(contentView_desde_hasta);

                    // CELDA HP
                    final LinearLayout contentView_hp = new LinearLayout(getApplicationContext());
                    contentView_hp.setBackgroundColor(Color.GRAY);
                    contentView_hp.setLayoutParams(param);
                    contentView_hp.setGravity(Gravity.CENTER);
                    final TextView headerStringHP = new TextView(getApplicationContext());
                    // The CV column shows the hp value.
                    headerStringHP.setText("CV");
                    headerStringHP.setTextColor(Color.WHITE);
                    headerStringHP.setPadding(5, 5, 5, 5);
                    contentView_hp.addView(headerStringHP);
                    row.addView(contentView_hp);

                    // CELDA CILINDROS
                    final LinearLayout contentView_cilindros = new LinearLayout(getApplicationContext());
                    contentView_cilindros.setBackgroundColor(Color.GRAY);
                    contentView_cilindros.setLayoutParams(param);
                    contentView_cilindros.setGravity(Gravity.CENTER);
                    final TextView headerStringCilindro = new TextView(getApplicationContext());
                    headerStringCilindro.setText("Cilin.");
                    headerStringCilindro.setTextColor(Color.WHITE);
                    headerStringCilindro.setPadding(5, 5, 5, 5);
                    contentView_cilindros.addView(headerStringCilindro);
                    row.addView(contentView_cilindros);

                    tabla.addView(row);

                    // RECORREMOS LOS RESULTADOS PARA PINTAR LA INFORMACIÓN
                    for (int i = 0; i < jArray.length(); i++) {

                        // getJSONObject throws if element i is not an object, which ends the loop
                        // through the outer catch.
                        JSONObject jObject = jArray.getJSONObject(i);

                        // get() throws when a key is absent, so descripcion, cilindros, desde,
                        // hasta, motor and CodigoMotor are required in every object. A JSON null
                        // turns into the text "null" through toString().
                        final String descripcion = jObject.get("descripcion").toString();
                        String kw = "";
                        String hp = "";

                        // kw and hp are optional. A missing key or a JSON null leaves "", so
                        // {"hp": null} shows an empty CV cell and saves an empty AA_HP.
                        if (jObject.has("kw") && !jObject.get("kw").toString().equals("null")) {
                            kw = jObject.get("kw").toString();
                        }

                        if (jObject.has("hp") && !jObject.get("hp").toString().equals("null")) {
                            hp = jObject.get("hp").toString();
                        }

                        final String cilindros = jObject.get("cilindros").toString();
                        final String desde = jObject.get("desde").toString();
                        final String hasta = jObject.get("hasta").toString();
                        final String motor = jObject.get("motor").toString();
                        final String CodigoMotor = jObject.get("CodigoMotor").toString();

                        // SOLO PARA MOSTRAR; SE GUARDA EL VALOR ORIGINAL
                        String sHasta = hasta;
                        // An open-ended range shows as e.g. "2010 - ...", while the raw "null" is
                        // what gets saved to AA_HASTA.
                        if (hasta.equals("null")) {
                            sHasta = "...";
                        }

                        // PINTAMOS A TABLA
                        final TableRow rowData = new TableRow(getApplicationContext());
                        rowData.setBackgroundColor(Color.WHITE);
                        LinearLayout.LayoutParams paramsRowData = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowData.setLayoutParams(paramsRowData);
                        rowData.setPadding(1, 0, 1, 0); //To visualize vertical separation

                        // CELDA DESCRIPCION
                        final TableRow.LayoutParams paramData = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Each data row gets its own params object, shared by its four cells.
                        paramData.setMargins(1, 1, 1, 1);
                        final LinearLayout contentViewData = new LinearLayout(getApplicationContext());
                        contentViewData.setBackgroundColor(Color.GRAY);
                        contentViewData.setLayoutParams(paramData);
                        final TextView dataText1 = new TextView(getApplicationContext());
                        dataText1.setText(descripcion);
                        dataText1.setTextColor(Color.WHITE);
                        dataText1.setPadding(5, 5, 5, 5);
                        contentViewData.addView(dataText1);
                        rowData.addView(contentViewData);

                        // CELDA DESDE - HASTA
                        final LinearLayout contentViewData_desde_hasta = new LinearLayout(getApplicationContext());
                        contentViewData_desde_hasta.setBackgroundColor(Color.GRAY);
                        contentViewData_desde_hasta.setLayoutParams(paramData);
                        contentViewData_desde_hasta.setGravity(Gravity.CENTER);
                        final TextView dataTextDesdeHasta = new TextView(getApplicationContext());
                        dataTextDesdeHasta.setText(desde +" - "+ sHasta);
                        dataTextDesdeHasta.setTextColor(Color.WHITE);
                        dataTextDesdeHasta.setPadding(5, 5, 5, 5);
                        contentViewData_desde_hasta.addView(dataTextDesdeHasta);
                        rowData.addView(contentViewData_desde_hasta);

                        // CELDA CV
                        final LinearLayout contentViewData_hp = new LinearLayout(getApplicationContext());
                        contentViewData_hp.setBackgroundColor(Color.GRAY);
                        contentViewData_hp.setLayoutParams(paramData);
                        contentViewData_hp.setGravity(Gravity.CENTER);
                        final TextView dataText3 = new TextView(getApplicationContext());
                        dataText3.setText(hp);
                        dataText3.setTextColor(Color.WHITE);
                        dataText3.setPadding(5, 5, 5, 5);
                        contentViewData_hp.addView(dataText3);
                        rowData.addView(contentViewData_hp);

                        // CELDA CILINDROS
                        final LinearLayout contentViewData_cilindros = new LinearLayout(getApplicationContext());
                        contentViewData_cilindros.setBackgroundColor(Color.GRAY);
                        contentViewData_cilindros.setLayoutParams(paramData);
                        contentViewData_cilindros.setGravity(Gravity.CENTER);
                        final TextView dataText5 = new TextView(getApplicationContext());
                        dataText5.setText(cilindros);
                        dataText5.setTextColor(Color.WHITE);
                        dataText5.setPadding(5, 5, 5, 5);
                        contentViewData_cilindros.addView(dataText5);
                        rowData.addView(contentViewData_cilindros);

                        // kw and hp are reassigned above, so they are not effectively final. Final
                        // copies are needed for the click listener to capture them.
                        final String sKW = kw;
                        final String sHP = hp;

                        // On tap: press animation, restore the previous row to gray, highlight
                        // this row, save all its fields and open productos.
                        View.OnClickListener listener = new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    v.startAnimation(buttonClick);

                                    // RESETEAMOS EL COLOR DE LA SELECCIÓN ANTERIOR PARA PINTAR LA NUEVA
                                    if (cell1_aux != null) {
                                        cell1_aux.setBackgroundColor(Color.GRAY);
                                    }
                                    if (cell2_aux != null) {
                                        cell2_aux.setBackgroundColor(Color.GRAY);
                                    }
                                    if (cell3_aux != null) {
                                        cell3_aux.setBackgroundColor(Color.GRAY);
                                    }
                                    if (cell4_aux != null) {
                                        cell4_aux.setBackgroundColor(Color.GRAY);
                                    }
                                    if (cell5_aux != null) {
                                        cell5_aux.setBackgroundColor(Color.GRAY);
                                    }

                                    // PINTAMOS LA NUEVA SELECCION
                                    cell1_aux = contentViewData;
                                    cell2_aux = contentViewData_desde_hasta;
                                    cell3_aux = contentViewData_hp;
                                    cell5_aux = contentViewData_cilindros;

                                    // Highlights the four cells of the tapped row. The holders
                                    // assigned just above let the next tap undo this.
                                    contentViewData.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    contentViewData_desde_hasta.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    contentViewData_hp.setBackgroundColor(Color.parseColor("#0ccec0"));
                                    contentViewData_cilindros.setBackgroundColor(Color.parseColor("#0ccec0"));

                                    // GUARDAMOS LA SELECCIÓN
                                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                    editor.putString("AA_DESCRIPCION", descripcion);
                                    editor.putString("AA_KW", sKW);
                                    editor.putString("AA_HP", sHP);
                                    editor.putString("AA_CILINDROS", cilindros);
                                    editor.putString("AA_DESDE", desde);
                                    editor.putString("AA_HASTA", hasta);
                                    editor.putString("AA_MOTOR", motor);
                                    editor.putString("AA_CODMOTOR", CodigoMotor);
                                    editor.commit();

                                    // REDIRECCIONAMOS AL LISTADO DE PRODUCTOS
                                    Intent intent = new Intent(getApplicationContext(), productos.class);
                                    // Launched from the application context with a plain Intent;
                                    // this activity stays on the back stack.
                                    startActivity(intent);

                                } catch  (Exception e) {
                                    // Any failure in highlighting, saving or launching only shows
                                    // a short toast.
                                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };

                        // ACTIVAMOS EL EVENTO SOBRE LA TABLA
                        rowData.setOnClickListener(listener);
                        tabla.addView(rowData);
                    }

                } else {
                    // With no variants the table is hidden. onPostExecute shows
                    // layoutSinCaracteristicas for the same condition.
                    table.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
        }

    }

    // RECUPERAMOS LOS MODELOS DE LA MARCA SELECCIONADA PARA RELLENAR EL SPINNER
    @SuppressLint("StaticFieldLeak")
    private class GetModelos extends AsyncTask<Void, Void, Void> {
        // Each task fills its own list, which becomes listaModelos on the UI thread. A brand
        // change clears listaModelos there while an earlier task may still be filling.
        LinkedList lista = new LinkedList();

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The query is "sMarca=<brand>", plus "&sCodigoMotor=<code>" when a code is
                // stored, e.g. "sMarca=Marca A&sCodigoMotor=K9".
                String sParam = "sMarca=" + sMarca.replace("_", " ");

                // SI VIENE DE BUSCAR UNA PIEZA POR CODIGO LO TIENE QUE FILTRAR LOS MODELOS SOLO QUE TENGAN EL CODIGO BUSCADO EN {CodigoMotor}
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // An empty AA_CODIGO_MOTOR means no filter, so every model of the brand is
                // requested.
                String sCodMotor = preferences.getString("AA_CODIGO_MOTOR", "");
                if(!sCodMotor.equals("")){
                    sParam = sParam + "&sCodigoMotor=" + sCodMotor;
                }

                // RECUPERAMOS LOS MODELOS PARA RELLENAR EL LISTADO
                JSONArray jsonArrayModelos = oGeneral.loadData("app/modelos", sParam);
                // The blank entry at position 0 is what the handlers' "position != 0" test relies
                // on. It shifts every JSON index by one.
                lista.add(0, "");

                // RECORREMOS EL RESULTADO Y RELLENAMOS EL LISTADO
                for (int i = 0; i < jsonArrayModelos.length(); i++) {
                    JSONObject jsonObject = jsonArrayModelos.getJSONObject(i);
                    // The match must be exact. If the remembered model is at JSON index 2,
                    // MODELO_SELECCION becomes 3. With duplicate names the last one wins.
                    if(jsonObject.get("modelo").toString().equals(sModelo)){
                        MODELO_SELECCION = i+1;
                    }

                    // Model name is used both as id and as display text.
                    lista.add(new ObjetosClase(jsonObject.get("modelo").toString(), jsonObject.get("modelo").toString()));

                }
            } catch (Exception e) {
                // doInBackground corre fuera del hilo principal: el aviso se muestra en el principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void v) {
            // The task's own list replaces listaModelos here on the main thread, after any
            // clearing the brand handler did.
            final Spinner lstModelos = (Spinner) findViewById(R.id.lstModelos);
            listaModelos = lista;
            @SuppressLint("ResourceType") ArrayAdapter<?> spinnerArrayAdapter = new ArrayAdapter<Object>(caracteristicas.this, R.layout.spinner_item, listaModelos);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // A new adapter replaces the one the brand handler set to null.
            lstModelos.setAdapter(spinnerArrayAdapter);

            // AUTOSELECCIONAMOS EL MODELO QUE TENIAMOS RECORDADO
            if(MODELO_SELECCION != 0){
                // Re-selecting the remembered model fires the model handler, which fetches and
                // redraws its variants without a tap.
                lstModelos.setSelection(MODELO_SELECCION);
            }
        }
    }

    // RECUPERAMOS LAS MARCAS PARA RELLENAR EL SPINNER
    @SuppressLint("StaticFieldLeak")
    private class GetMarcas extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // Empty parameters request every brand.
                String sParam = "";

                // SI VIENE DE BUSCAR UNA PIEZA POR CODIGO LO TIENE QUE CARGAR SOLO LA MARCA QUE CUMPLA LA BUSQUEDA.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // A stored AA_CODIGO_MOTOR limits the request to brands matching that code.
                String sCodMotor = preferences.getString("AA_CODIGO_MOTOR", "");
                if(!sCodMotor.equals("")){
                    sParam = "sCodigoMotor=" + sCodMotor;
                }

                // RECUPERAMOS LAS MARCAS PARA RELLENAR EL LISTADO
                JSONArray jsonArrayMarcas = oGeneral.loadData("app/marcas", sParam);
                // The blank entry at position 0 is what the brand handler's "position != 0" test
                // relies on, so the JSON index i appears at position i+1.
                listaMarcas.add(0, "");

                // RECORREMOS EL RESULTADO Y RELLENAMOS EL LISTADO
                for (int i = 0; i < jsonArrayMarcas.length(); i++) {
                    JSONObject jsonObject = jsonArrayMarcas.getJSONObject(i);
                    // Both the fetched and the remembered names get the same normalisation as the
                    // logo name, so case and the stripped punctuation do not block a match. For
                    // example, "ALFA ROMEO" and "Alfa Romeo" both become "alfa_romeo", but
                    // "Alfa-Romeo" becomes "alfaromeo" and does not match them.
                    String TextoLimpiado = jsonObject.get("fabricante").toString()
                            .toLowerCase()
                            .replace(" ", "_")
                            .replace(".", "")
                            .replace("-", "")
                            .replace("(", "")
                            .replace(")", "")
                            .replace(",", "")
                            .replace("?", "")
                            .replace("¿", "");

                    String sMarcaAux = sMarca.toLowerCase()
                            .replace(" ", "_")
                            .replace(".", "")
                            .replace("-", "")
                            .replace("(", "")
                            .replace(")", "")
                            .replace(",", "")
                            .replace("?", "")
                            .replace("¿", "");

                    // If several brands normalise to the remembered one, the last match wins.
                    if(TextoLimpiado.equals(sMarcaAux)){
                        MARCA_SELECCION = i+1;
                    }

                    // The raw name, not the normalised one, is shown and later saved as AA_MARCA.
                    listaMarcas.add(new ObjetosClase(jsonObject.get("fabricante").toString(), jsonObject.get("fabricante").toString()));

                }
            } catch (Exception e) {
                // doInBackground corre fuera del hilo principal: el aviso se muestra en el principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void v) {
            final Spinner lstMarcas = (Spinner) findViewById(R.id.lstMarcas);
            @SuppressLint("ResourceType") ArrayAdapter<?> spinnerArrayAdapter = new ArrayAdapter<Object>(caracteristicas.this, R.layout.spinner_item, listaMarcas);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Unlike GetModelos, this adapter wraps the activity field listaMarcas directly. This
            // task is started only once, from onCreate.
            lstMarcas.setAdapter(spinnerArrayAdapter);

            // AUTOSELECCIONAMOS LA MARCA QUE TENIAMOS RECORDADA
            if(MARCA_SELECCION != 0){
                // Selecting the remembered brand fires the brand handler, which starts GetModelos.
                // This begins the chain that restores the last model and its table.
                lstMarcas.setSelection(MARCA_SELECCION);
            }
        }
    }

}
