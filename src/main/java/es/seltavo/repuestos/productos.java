/*
 * Shows a spare-parts catalogue from the server, either for one part reference or for a vehicle
 * and a chosen category, using values that earlier screens stored in shared preferences. onCreate
 * reads those preferences and fills the vehicle header. It then either starts GetSuperfamilias,
 * whose spinner selection in turn starts GetProductos, or starts GetProductos directly in
 * reference mode. GetProductos draws family buttons and product tables grouped by family. Tapping
 * a product row opens a popup that can add the item to the basket on a worker thread, or open a
 * second popup filled by GetInfo or GetCars. The tasks share state through the activity's fields:
 * query inputs, the last JSON arrays received, and popupView2/popupWindow2, which each new
 * second-level popup overwrites.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that holds all query state in plain fields, so the inner AsyncTask classes and click
 * listeners read and write the same values without passing parameters.
 */
public class productos extends AppCompatActivity {
    /**
     * One fade instance (fully opaque to half) is reused as tap feedback by every clickable view
     * the activity builds, including rows, family buttons and popup buttons.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    /**
     * Used by the nested popups (enlarged image, basket confirmation, info and vehicles); each
     * opening replaces it together with popupView2 and popupWindow2.
     */
    LayoutInflater layoutInflater2;
    LayoutInflater layoutInflater;
    /**
     * Holds the product-detail popup opened from a table row; its cancel and add-to-basket buttons
     * dismiss whichever popup was stored here last.
     */
    PopupWindow popupWindow;
    PopupWindow popupWindow2;
    /**
     * Product-detail popup view, inflated anew for each tapped row.
     */
    View popupView;
    /**
     * Latest second-level popup view. GetInfo and GetCars look up their tables here when they
     * finish, so if another popup was opened in the meantime they draw into the newer one.
     */
    View popupView2;
    /**
     * Main loading indicator; it is shown in onCreate and on each category change, and hidden only
     * at the end of GetProductos.onPostExecute.
     */
    ProgressBar pbHeaderProgress;
    /**
     * Loading indicator inside the info/vehicles popup, hidden by GetInfo or GetCars when they
     * finish.
     */
    ProgressBar pbHeaderProgressInfo;
    /**
     * Both typefaces stay null until onCreate loads them from assets, so views built later rely on
     * onCreate having run first.
     */
    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;

    /**
     * Client code read from preferences and sent with every product query and every add-to-basket
     * request.
     */
    String sCodigo_cliente = "";
    /**
     * A non-empty value switches the screen to reference mode: no category spinner, no vehicle
     * header, and the product query is sent with ref= instead of sup=.
     */
    String sReferencia = "";
    /**
     * Reference of the product whose info or vehicles popup is open; it is set just before GetInfo
     * or GetCars runs and read in their doInBackground.
     */
    String sReferenciaInfo = "";
    String sMarca = "";
    String sModelo = "";
    String sDescripcion = "";
    /**
     * Power values stored as text; when non-empty they are joined into labels such as "85 KW 115
     * CV ".
     */
    String sKw = "";
    String sHp = "";
    String sCilindros = "";
    /**
     * Year range of the vehicle. A stored "null" for sHasta is shown as "..." and turned back into
     * "" just before the product query is built.
     */
    String sDesde = "";
    String sHasta = "";
    String sMotor = "";
    /**
     * When empty the vehicle is described by description, years, cylinders and engine; when set
     * the description is rebuilt from power alone and the year and cylinder fields are cleared.
     */
    String sKtype = "";
    String sCodigoMotor = "";
    /**
     * Code of the selected category; it is read from preferences, replaced and saved again
     * whenever the spinner selects a real category.
     */
    String sSuperFamilias = "";
    String sSoloUnaFamilia="";
    /**
     * The value "S" marks a category whose products are filtered by the filter code alone, so no
     * vehicle fields are read or sent for it.
     */
    String sFiltroCoche = "";
    /**
     * Last product array returned by the server; the family and product views both read it, and
     * the click handlers redraw from it without a new request.
     */
    JSONArray jsonProductos = null;
    JSONArray jsonInfo = null;
    JSONArray jsonCars = null;
    /**
     * Family button currently highlighted; a click on another button restores this one to the
     * normal colour before highlighting itself.
     */
    LinearLayout boton_aux = null;

    // Ventana SuperFamilias
    JSONArray jsonSuperfamilias = null;
    /**
     * Spinner items: index 0 is a blank string and each later entry is an ObjetosClase, so spinner
     * position minus one is the index in jsonSuperfamilias.
     */
    LinkedList listaSuperfamilias = new LinkedList();
    /**
     * Spinner position of the category stored in preferences, or 0 when none matched;
     * GetSuperfamilias sets it and onPostExecute applies it.
     */
    int SUPERFAMILIA_SELECCION = 0;

    /**
     * Helper used here for server reads (loadData), posts (excutePost), the image base URL, the
     * sell-without-stock switch, the menu header and menu handling.
     */
    general oGeneral;

    boolean bPuedeEntrar = false;

    /**
     * Builds the screen from the stored preferences; the order matters because the field values
     * read here decide which views show and which task runs first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        // Cargar fuentes
        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        // Mostrar Progress
        pbHeaderProgress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        // Stays visible until GetProductos finishes; on the category path that only happens after
        // the spinner has been filled and has reported a selection.
        pbHeaderProgress.setVisibility(View.VISIBLE);

        // Inicializar campos
        TextView lblTitulo = (TextView)findViewById(R.id.lblTitulo);
        LinearLayout layoutFamilias = (LinearLayout)findViewById(R.id.layoutFamilias);
        TableLayout tableCoche = (TableLayout) findViewById(R.id.tableCoche);
        Spinner lstSuperfamilias = (Spinner) findViewById(R.id.lstSuperfamilias);

        // Cargar Funciones comunes
        oGeneral = new general(getApplicationContext());

        // Cargar Preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Every key defaults to "", so a missing preference behaves like no reference, no category
        // and no car filter.
        sReferencia = prefs.getString("AA_REFERENCIA", "");
        sCodigo_cliente = prefs.getString("AA_CODIGO", "");
        sSuperFamilias = prefs.getString("AA_SUPERFAMILIA", "");
        sFiltroCoche = prefs.getString("AA_FILTRO_COCHE", "");

        // Si no es por Referencia y no filtra por coche
        if (sReferencia.equals("") && !sFiltroCoche.equals("S")) {
            if (!sSuperFamilias.equals("")) {
                lblTitulo.setText("Selecciona los Productos");
                tableCoche.setVisibility(View.VISIBLE);
                layoutFamilias.setVisibility(View.VISIBLE);
            } else {
                tableCoche.setVisibility(View.VISIBLE);
                layoutFamilias.setVisibility(View.VISIBLE);
            }
        } else {
            lblTitulo.setText("Selecciona los Productos");
            tableCoche.setVisibility(View.GONE);
            layoutFamilias.setVisibility(View.GONE);
        }

        // Si no es por Referencia
        if (sReferencia.equals("")) {

            // Vehicle mode: the category spinner is the way to pick which products to load.
            lstSuperfamilias.setVisibility(View.VISIBLE);

            // Si no filtra por Coche
            if (!sFiltroCoche.equals("S")) {

                // Vehicle fields are read only when the category is not car-filtered; otherwise
                // they stay "" and the query later sends filtro_coche in their place.
                sMarca = prefs.getString("AA_MARCA", "");
                sModelo = prefs.getString("AA_MODELO", "");
                sKtype = prefs.getString("AA_KTYPE", "");
                sKw = prefs.getString("AA_KW", "");
                sHp = prefs.getString("AA_HP", "");
                sMotor = prefs.getString("AA_MOTOR", "");
                sCodigoMotor = prefs.getString("AA_CODMOTOR", "");

                // Without a type code the full stored description is used; with one, the
                // description is built from power, e.g. kw "85" and hp "115" give "85 KW 115 CV ".
                if (sKtype.equals("")) {
                    sDescripcion = prefs.getString("AA_DESCRIPCION", "");
                    sCilindros = prefs.getString("AA_CILINDROS", "");
                    sDesde = prefs.getString("AA_DESDE", "");
                    sHasta = prefs.getString("AA_HASTA", "");
                    // A stored "null" text means an open-ended range and is displayed as "1998 -
                    // ..." style.
                    if (sHasta.equals("null"))
                        sHasta = "...";

                    lblTitulo.setText("Selecciona los Productos");
                } else {
                    sDescripcion = "";
                    if (!sKw.equals("")) sDescripcion += sKw + " KW ";
                    if (!sHp.equals("")) sDescripcion += sHp + " CV ";
                    sCilindros = "";
                    sDesde = "";
                    sHasta = "";

                    lblTitulo.setText("Selecciona los Productos");
                }

                // Cargar Imagen
                String sRutaImagen = sMarca.toLowerCase().replace(" ", "_").replace(".", "").replace("-", "").replace("(", "").replace(")", "").replace(",", "").replace("?", "").replace("¿", "");

                ImageView imgMarca = (ImageView) findViewById(R.id.imgMarca);
                // getIdentifier returns 0 when no drawable has that name, and
                // setBackgroundResource(0) leaves the logo view without a background.
                int id = getApplicationContext().getResources().getIdentifier(sRutaImagen, "drawable", getApplicationContext().getPackageName());

                imgMarca.setBackgroundResource(id);

                TextView txtMarca = (TextView) findViewById(R.id.lblMarca);
                txtMarca.setTypeface(fuenteNormal);
                txtMarca.setText(sMarca);

                TextView txtModelo = (TextView) findViewById(R.id.lblModelo);
                txtModelo.setTypeface(fuenteNormal);
                txtModelo.setText(sModelo);

                TextView txtDescripcionTabla = (TextView) findViewById(R.id.lblDescripcion);

                TextView txtAnno = (TextView) findViewById(R.id.lblAnno);
                TextView txtDescripcion2 = (TextView) findViewById(R.id.lblDescripcion2);
                TextView txtDescripcion3 = (TextView) findViewById(R.id.lblDescripcion3);
                TextView txtMotor = (TextView) findViewById(R.id.lblMotor);
                TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                TableRow tableRow5 = (TableRow) findViewById(R.id.tableRow5);

                txtDescripcionTabla.setTypeface(fuenteNormal);
                txtDescripcionTabla.setText(sDescripcion);

                // Full descriptor: year range, power line, cylinder count and engine text are all
                // shown.
                if (sKtype.equals("")) {

                    txtAnno.setVisibility(View.VISIBLE);
                    txtDescripcion3.setVisibility(View.VISIBLE);
                    txtMotor.setVisibility(View.VISIBLE);
                    tableRow4.setVisibility(View.VISIBLE);

                    txtAnno.setTypeface(fuenteNormal);
                    txtAnno.setText(sDesde + " - " + sHasta);
                    txtDescripcion2.setTypeface(fuenteNormal);
                    String sDescripcion2 = "";
                    if (!sKw.equals("")) sDescripcion2 += sKw + " KW ";
                    if (!sHp.equals("")) sDescripcion2 += sHp + " CV ";
                    txtDescripcion2.setText(sDescripcion2);

                    txtDescripcion3.setTypeface(fuenteNormal);
                    txtDescripcion3.setText(sCilindros + " Cilindros");
                    txtMotor.setTypeface(fuenteNormal);
                    txtMotor.setText("Motor: " + sMotor);
                } else {
                    // INVISIBLE keeps the cells' space in their rows, while row 4 is removed
                    // entirely with GONE.
                    txtAnno.setVisibility(View.INVISIBLE);
                    txtDescripcion3.setVisibility(View.INVISIBLE);
                    txtMotor.setVisibility(View.INVISIBLE);
                    tableRow4.setVisibility(View.GONE);

                    txtDescripcion2.setTypeface(fuenteNormal);
                    // In type-code mode the second description line shows the engine text instead
                    // of the power line.
                    txtDescripcion2.setText(sMotor);
                }

                TextView txtCodigoMotor = (TextView) findViewById(R.id.lblCodigoMotor);
                txtCodigoMotor.setTypeface(fuenteNormal);

                // The engine-code row is hidden but keeps its space when no code was stored.
                if (!sCodigoMotor.equals("")) {
                    tableRow5.setVisibility(View.VISIBLE);
                    txtCodigoMotor.setText(sCodigoMotor);
                } else {
                    tableRow5.setVisibility(View.INVISIBLE);
                    txtCodigoMotor.setText(sCodigoMotor);
                }
            }

          // Only the spinner is loaded here; the product query starts from the spinner's selection
          // listener once the adapter is set.
          new GetSuperfamilias().execute();

        } else {
            lstSuperfamilias.setVisibility(View.GONE);

            // Reference mode needs no category, so products are requested at once.
            new GetProductos().execute();
        }

        // Each selection change reloads products or sends the user back to pick a vehicle.
        lstSuperfamilias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    // ArrayAdapter item ids equal positions, so id 0 is the blank first entry that
                    // GetSuperfamilias inserts.
                    if (id != 0) {
                        for (int i = 0; i < jsonSuperfamilias.length(); i++) {
                        // The loop finds the JSON entry for the chosen position, e.g. position 3
                        // maps to index 2, because of the blank entry at position 0.
                        if(i == position-1){

                            JSONObject c = jsonSuperfamilias.getJSONObject(i);

                            sSuperFamilias = c.get("codigo").toString();
                            // JSON null arrives as the text "null" and is stored as "", meaning
                            // the category uses vehicle fields.
                            if(!c.get("filtro_coche").toString().equals("null"))
                            {
                                sFiltroCoche = c.get("filtro_coche").toString();
                            }else
                            {
                                sFiltroCoche = "";
                            }

                            // Guardar Superfamilia seleccionada
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("AA_SUPERFAMILIA", sSuperFamilias);
                            editor.putString("AA_FILTRO_COCHE", sFiltroCoche);
                            editor.commit();

                            // With no brand stored and a category that needs a vehicle (not "S"),
                            // no product query is made here. The user is sent to MainActivity instead.
                            if(sMarca.equals("") && !sFiltroCoche.equals("S"))
                            {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                            }
                            else
                            {
                                // The progress bar is shown again for the reload and hidden by
                                // GetProductos.onPostExecute.
                                pbHeaderProgress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
                                pbHeaderProgress.setVisibility(View.VISIBLE);

                                GetProductos getProductos = new GetProductos();
                                getProductos.execute();
                            }
                        break;
                        }
                        }
                    }
                    else
                    {
                        // The blank entry reloads products with the current sSuperFamilias, which
                        // is the value read from preferences unless a real entry was picked
                        // earlier.
                        GetProductos getProductos = new GetProductos ();
                        getProductos.execute();
                    }
                } catch (Exception e) {
                    // Any failure here, such as jsonSuperfamilias still being null after a failed
                    // load, ends as a short toast instead of a crash.
                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Cargar menú
        final NavigationView navigationView = findViewById(R.id.navview);
        View headerView = navigationView.getHeaderView(0);
        oGeneral.putName(headerView);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView nav_view = findViewById(R.id.navview);
        navigationView.getMenu().getItem(0).setChecked(true);
        ImageView imgVerMenu = findViewById(R.id.imageMenu);
        imgVerMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });
        nav_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The returned boolean tells the navigation view whether the item was handled.
                return oGeneral.menu(menuItem, drawerLayout);
            }
        });

    }

    // Cargar datos en segundo plano
    private class GetProductos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String consulta = "";

                // Si el sistema es por Referencia
                if (!sReferencia.equals(""))
                    consulta = "ref=" + URLEncoder.encode(sReferencia, "UTF-8") + "&codigo_cliente=" + URLEncoder.encode(sCodigo_cliente, "UTF-8");
                  else
                {
                    // Si el sistema es de Vehículos

                    consulta = "sup=" + URLEncoder.encode(sSuperFamilias, "UTF-8") +"&codigo_cliente=" + URLEncoder.encode(sCodigo_cliente, "UTF-8");

                    // The "..." shown on screen is not sent; the field itself is changed, so later
                    // runs also send "".
                    if(sHasta.equals("..."))
                        sHasta = "";

                    // Filter "S" sends the category's filter code instead of the ten vehicle
                    // fields.
                    if(!sFiltroCoche.equals("S"))
                    {
                            consulta += "&marca=" + URLEncoder.encode(sMarca, "UTF-8") +
                                    "&modelo=" + URLEncoder.encode(sModelo, "UTF-8") +
                                    "&descripcion=" + URLEncoder.encode(sDescripcion, "UTF-8") +
                                    "&desde=" + URLEncoder.encode(sDesde, "UTF-8") +
                                    "&hasta=" + URLEncoder.encode(sHasta, "UTF-8") +
                                    "&kw=" + URLEncoder.encode(sKw, "UTF-8") +
                                    "&hp=" + URLEncoder.encode(sHp, "UTF-8") +
                                    "&cilindros=" + URLEncoder.encode(sCilindros, "UTF-8") +
                                    "&motor=" + URLEncoder.encode(sMotor, "UTF-8") +
                                    "&ktype=" + URLEncoder.encode(sKtype, "UTF-8");
                    }else
                    {
                        consulta += "&filtro_coche=" + URLEncoder.encode(sFiltroCoche, "UTF-8");
                    }
                }

                if(!sSoloUnaFamilia.equals(""))
                {
                    consulta += "cat=" + URLEncoder.encode(sSoloUnaFamilia, "UTF-8");
                }

                // If encoding or loading throws, the catch below only logs, so jsonProductos keeps
                // whatever the previous run stored.
                jsonProductos = oGeneral.loadData("app/productos2", consulta);


            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {


                LinearLayout layoutFamilias = (LinearLayout) findViewById(R.id.layoutFamilias);
                LinearLayout layoutProductos = (LinearLayout) findViewById(R.id.layoutProductos);

                // Both containers are emptied first so repeated loads, one per spinner change, do
                // not stack old buttons and tables.
                layoutFamilias.removeAllViews();
                layoutProductos.removeAllViews();

                // Family buttons are drawn only in vehicle mode; reference mode shows the grouped
                // tables alone.
                if(sReferencia.equals(""))
                {
                    pintarFamilias(jsonProductos, layoutFamilias, layoutProductos);
                }

                // An empty filter draws every family.
                pintarProductos(jsonProductos, layoutProductos, "");

                LinearLayout layoutSinProductos = (LinearLayout) findViewById(R.id.layoutSinProductos);

                // The "no products" panel appears only for a null array; an empty array keeps it
                // hidden while pintarProductos hides the product area.
                if (jsonProductos == null)
                    layoutSinProductos.setVisibility(View.VISIBLE);
                else
                    layoutSinProductos.setVisibility(View.INVISIBLE);

                pbHeaderProgress.setVisibility(View.GONE);





            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Rebuilds the product area from the array, keeping only rows whose upper-cased nombre
         * equals sFamilia2, or every row when it is "". Consecutive rows with the same heading
         * share one titled table, so the server's order decides the grouping.
         */
        private void pintarProductos(JSONArray jsonProductos, LinearLayout layoutProductos, String sFamilia2) {
            try {
                // Cleared again here because the family buttons call this method directly, not
                // only through onPostExecute.
                layoutProductos.removeAllViews();

                if (jsonProductos != null && jsonProductos.length() > 0) {

                    DisplayMetrics metricsB = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metricsB);
                    // Width minus 10 pixels sets the image sizes, e.g. 1080 gives 1070, a family
                    // icon of 89 and a product photo of 178.
                    int anchoPantalla = metricsB.widthPixels - 10;
                    int altoPantalla = metricsB.heightPixels;

                    LinearLayout layoutPrincipal = new LinearLayout(getApplicationContext());
                    layoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutPrincipal.setOrientation(LinearLayout.VERTICAL);
                    layoutPrincipal.setPadding(0, 10, 0, 10);
                    layoutPrincipal.setGravity(Gravity.CENTER);

                    TableLayout tableProductos = null;
                    String sFamiliaAnterior = "";
                    for (int i = 0; i < jsonProductos.length(); i++) {

                        JSONObject c = jsonProductos.getJSONObject(i);

                        // Product code captured by the row's click listener and sent with the
                        // basket request.
                        final String codigo_producto = c.get("codigo").toString();

                        // The heading prefers nombre2 and falls back to nombre when nombre2 is
                        // empty or JSON null. The filter is compared with the family, nombre.
                        String sFamilia = "";
                        if (c.get("nombre2").toString().equals("null") || c.get("nombre2").toString().equals("")) {
                            sFamilia = c.get("nombre").toString().toUpperCase();
                        } else {
                            sFamilia = c.get("nombre2").toString().toUpperCase();
                        }
                        String nombre_producto = c.get("nombre_producto").toString();
                        String foto = c.get("foto").toString();
                        String imagen_categoria = c.get("imagen_categoria").toString();
                        String referencia = c.get("referencia").toString();
                        String stock = c.get("stock").toString();
                        String precio = c.get("precio").toString();
                        String foto_familia = c.get("foto_familia").toString();
                        c.get("categoria").toString();
                        String referencia_ajena = "";

                        // The optional alternative reference is shown two line breaks under the
                        // main one in the reference cell.
                        if (c.has("referencia_ajena")) {
                            referencia_ajena = "\r\n\r\n" + c.get("referencia_ajena").toString();
                        }

                        // The filter uses nombre, not the heading text, matching the upper-cased
                        // value the family buttons pass.
                        if (sFamilia2.equals("") || c.get("nombre").toString().toUpperCase().equals(sFamilia2)) {

                            //  Si es familia distinta a la anterior, creo una nueva conjunto de resultados
                            if (sFamiliaAnterior == "" || !sFamiliaAnterior.equals(sFamilia)) {
                                LinearLayout layoutTitulo = new LinearLayout(getApplicationContext());
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(1, 0, 0, 1);
                                params.gravity = Gravity.LEFT;
                                layoutTitulo.setLayoutParams(params);
                                layoutTitulo.setGravity(Gravity.CENTER_VERTICAL);
                                layoutTitulo.setOrientation(LinearLayout.HORIZONTAL);
                                layoutTitulo.setPadding(20, 10, 0, 10);
                                layoutTitulo.setBackgroundColor(Color.parseColor("#0ccec0"));

                                ImageView imgFamilia = new ImageView(getApplicationContext());
                                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(anchoPantalla / 12, anchoPantalla / 12);
                                params3.gravity = Gravity.LEFT;

                                // Family icon: a remote image under the helper's base URL when
                                // foto_familia has a value, otherwise a drawable named from the
                                // heading in lower case with underscores.
                                if (!foto_familia.equals("") && !foto_familia.equals("null")) {
                                    new DownloadImageTask(imgFamilia)
                                            .execute(oGeneral.URL + foto_familia);
                                } else {
                                    String sImgFamilia = sFamilia.replace(" ", "_").toLowerCase();
                                    imgFamilia.setBackgroundResource(getApplicationContext().getResources()
                                            .getIdentifier(sImgFamilia, "drawable", getApplicationContext().getPackageName()));
                                }

                                imgFamilia.setLayoutParams(params3);
                                imgFamilia.setPadding(0, 0, 0, 0);
                                imgFamilia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                layoutTitulo.addView(imgFamilia);


                                TextView txtFamilia = new TextView(getApplicationContext());
                                txtFamilia.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                txtFamilia.setText(sFamilia.toUpperCase());
                                txtFamilia.setGravity(Gravity.CENTER_VERTICAL);
                                txtFamilia.setTextColor(Color.parseColor("#324051"));
                                txtFamilia.setTextSize(16);
                                txtFamilia.setPadding(20, 0, 0, 0);
                                txtFamilia.setTypeface(fuenteTitulo);
                                layoutTitulo.addView(txtFamilia);
                                layoutPrincipal.addView(layoutTitulo);

                                // All columns stretch to fill the width, and column 2 (product
                                // name) may shrink so long names wrap instead of pushing the price
                                // off screen.
                                tableProductos = new TableLayout(getApplicationContext());
                                tableProductos.setStretchAllColumns(true);
                                tableProductos.setColumnShrinkable(2, true);
                                tableProductos.setPadding(0, 20, 0, 20);
                                // Grey header row with four cells: an empty one above the photo,
                                // then reference, product and price.
                                final TableRow tableRow = new TableRow(getApplicationContext());
                                tableRow.setBackgroundColor(Color.WHITE);
                                tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                tableRow.setPadding(1, 0, 1, 0);

                                // One parameter object is shared by the four header cells, and
                                // each cell gets a 1-pixel margin so gaps between cells show as
                                // lines.
                                TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                params2.setMargins(1, 1, 1, 1);
                                LinearLayout layoutCelda = new LinearLayout(getApplicationContext());
                                layoutCelda.setBackgroundColor(Color.GRAY);
                                layoutCelda.setLayoutParams(params2);
                                TextView txtCelda = new TextView(getApplicationContext());
                                txtCelda.setText("");
                                txtCelda.setTextColor(Color.WHITE);
                                txtCelda.setPadding(10, 10, 10, 10);
                                layoutCelda.addView(txtCelda);
                                tableRow.addView(layoutCelda);

                                LinearLayout layoutCelda2 = new LinearLayout(getApplicationContext());
                                layoutCelda2.setBackgroundColor(Color.GRAY);
                                layoutCelda2.setLayoutParams(params2);
                                layoutCelda2.setGravity(Gravity.LEFT);
                                TextView txtCelda2 = new TextView(getApplicationContext());
                                txtCelda2.setText("REFERENCIA");
                                txtCelda2.setTextColor(Color.WHITE);
                                txtCelda2.setPadding(10, 10, 10, 10);
                                layoutCelda2.addView(txtCelda2);
                                tableRow.addView(layoutCelda2);

                                LinearLayout layoutCelda3 = new LinearLayout(getApplicationContext());
                                layoutCelda3.setBackgroundColor(Color.GRAY);
                                layoutCelda3.setLayoutParams(params2);
                                layoutCelda3.setGravity(Gravity.LEFT);
                                TextView txtCelda3 = new TextView(getApplicationContext());
                                txtCelda3.setText("PRODUCTO");
                                txtCelda3.setTextColor(Color.WHITE);
                                txtCelda3.setPadding(10, 10, 10, 10);
                                layoutCelda3.addView(txtCelda3);
                                tableRow.addView(layoutCelda3);

                                LinearLayout layoutCelda4 = new LinearLayout(getApplicationContext());
                                layoutCelda4.setBackgroundColor(Color.GRAY);
                                layoutCelda4.setLayoutParams(params2);
                                layoutCelda4.setGravity(Gravity.LEFT);
                                TextView txtCelda4 = new TextView(getApplicationContext());
                                txtCelda4.setText("PRECIO");
                                txtCelda4.setTextColor(Color.WHITE);
                                txtCelda4.setPadding(10, 10, 10, 10);
                                layoutCelda4.addView(txtCelda4);
                                tableRow.addView(layoutCelda4);

                                tableProductos.addView(tableRow);
                                layoutPrincipal.addView(tableProductos);
                            }

                            // One row per product, added to the table of the current heading.
                            final TableRow tableRow2 = new TableRow(getApplicationContext());
                            tableRow2.setBackgroundColor(Color.parseColor("#eaeaea"));
                            tableRow2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            tableRow2.setPadding(1, 0, 1, 0);

                            TableRow.LayoutParams params4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                            params4.setMargins(1, 1, 1, 1);
                            LinearLayout layoutTabla = new LinearLayout(getApplicationContext());
                            layoutTabla.setLayoutParams(params4);


                            ImageView ivFoto = new ImageView(getApplicationContext());
                            // Photo order: the product's own image, then the category image; with
                            // neither the image view stays empty.
                            if (!foto.equals("") && !foto.equals("null")) {
                                new DownloadImageTask(ivFoto)
                                        .execute(oGeneral.URL + foto);
                            } else if (!imagen_categoria.equals("") && !imagen_categoria.equals("null")) {
                                new DownloadImageTask(ivFoto)
                                        .execute(oGeneral.URL + imagen_categoria);
                            }

                            // The photo is a square one sixth of the usable width, pinned to the
                            // top of its cell.
                            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(anchoPantalla / 6, anchoPantalla / 6);
                            params3.gravity = Gravity.TOP;
                            ivFoto.setLayoutParams(params3);
                            ivFoto.setPadding(0, 0, 0, 0);

                            ivFoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            layoutTabla.setBackgroundColor(Color.WHITE);
                            layoutTabla.addView(ivFoto);
                            tableRow2.addView(layoutTabla);

                            LinearLayout layoutTabla2 = new LinearLayout(getApplicationContext());
                            layoutTabla2.setLayoutParams(params4);
                            TextView txt = new TextView(getApplicationContext());
                            txt.setText(referencia + referencia_ajena);
                            txt.setTextColor(Color.parseColor("#324051"));
                            txt.setPadding(5, 5, 5, 5);
                            layoutTabla2.addView(txt);
                            tableRow2.addView(layoutTabla2);

                            LinearLayout layoutTabla3 = new LinearLayout(getApplicationContext());
                            layoutTabla3.setLayoutParams(params4);
                            TextView txt2 = new TextView(getApplicationContext());
                            // Name falls back to the heading when nombre_producto is empty or JSON
                            // null.
                            if (!nombre_producto.equals("") && !nombre_producto.equals("null")) {
                                txt2.setText(nombre_producto);
                            } else {
                                if (!sFamilia.equals("") && !sFamilia.equals("null")) {
                                    txt2.setText(sFamilia);
                                }
                            }
                            txt2.setTextColor(Color.parseColor("#324051"));
                            txt2.setPadding(5, 5, 5, 5);
                            layoutTabla3.addView(txt2);
                            tableRow2.addView(layoutTabla3);

                            LinearLayout layoutTabla4 = new LinearLayout(getApplicationContext());
                            layoutTabla4.setLayoutParams(params4);
                            layoutTabla4.setGravity(Gravity.RIGHT);
                            TextView txt3 = new TextView(getApplicationContext());
                            // The price text is shown as the server sent it, followed by a euro
                            // sign, without any number formatting.
                            txt3.setText(precio + " €");
                            txt3.setTextColor(Color.parseColor("#324051"));
                            txt3.setPadding(5, 5, 5, 5);
                            layoutTabla4.addView(txt3);
                            tableRow2.addView(layoutTabla4);

                            // Per-row copies captured by the click listener, since the loop
                            // variables change on every iteration.
                            final String finalSFamilia = sFamilia;
                            final String finalCantidad = stock;
                            final String finalPrecio = precio;
                            final String finalImagen_categoria = imagen_categoria;
                            final String finalNombre_producto = nombre_producto;
                            final String finalFoto = foto;
                            final String finalReferencia = referencia;

                            // Tapping a row builds a new product-detail popup with image, quantity
                            // picker and buttons for the basket, info and compatible vehicles.
                            tableRow2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        String sPendientes = "";

                                        v.startAnimation(buttonClick);

                                        // POPUP
                                        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                        popupView = layoutInflater.inflate(R.layout.popup_producto, null);
                                        popupWindow = new PopupWindow(
                                                popupView,
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                true);

                                        TextView lblReferencia = (TextView) popupView.findViewById(R.id.lblReferencia);
                                        lblReferencia.setText(finalReferencia);

                                        TextView lblDescripcion = (TextView) popupView.findViewById(R.id.lblDescripcion);
                                        if (!finalNombre_producto.equals("") && !finalNombre_producto.equals("null")) {
                                            lblDescripcion.setText(finalNombre_producto);
                                        } else {
                                            if (!finalSFamilia.equals("") && !finalSFamilia.equals("null")) {
                                                lblDescripcion.setText(finalSFamilia);
                                            }
                                        }

                                        TextView lblPrecio = (TextView) popupView.findViewById(R.id.lblPrecio);
                                        lblPrecio.setText(finalPrecio + " €");

                                        ImageView imgFoto = (ImageView) popupView.findViewById(R.id.imgFoto);

                                        // Same image fallback as the table row: product photo
                                        // first, then category image.
                                        if (!finalFoto.equals("") && !finalFoto.equals("null")) {
                                            new DownloadImageTask(imgFoto)
                                                    .execute(oGeneral.URL + finalFoto);
                                        } else if (!finalImagen_categoria.equals("") && !finalImagen_categoria.equals("null")) {
                                            new DownloadImageTask(imgFoto)
                                                    .execute(oGeneral.URL + finalImagen_categoria);
                                        }


                                        // Tapping the image opens a second popup with a larger
                                        // copy, using the same fallback order.
                                        imgFoto.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                // POPUP
                                                layoutInflater2 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                                popupView2 = layoutInflater2.inflate(R.layout.popup_imagen, null);
                                                popupWindow2 = new PopupWindow(
                                                        popupView2,
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        true);

                                                ImageView img_referencia = (ImageView) popupView2.findViewById(R.id.imgReferencia);
                                                if (!finalFoto.equals("") && !finalFoto.equals("null")) {
                                                    new DownloadImageTask(img_referencia)
                                                            .execute(oGeneral.URL + finalFoto);
                                                } else if (!finalImagen_categoria.equals("") && !finalImagen_categoria.equals("null")) {
                                                    new DownloadImageTask(img_referencia)
                                                            .execute(oGeneral.URL + finalImagen_categoria);
                                                }

                                                TextView txtImagen = (TextView) popupView2.findViewById(R.id.txtImagen);
                                                txtImagen.setText("PRODUCTO: " + finalReferencia);

                                                ProgressBar pbHeaderProgress2 = (ProgressBar) popupView2.findViewById(R.id.pbHeaderProgress2);
                                                // The image popup's own spinner is hidden at once;
                                                // the picture appears whenever its DownloadImageTask
                                                // finishes.
                                                pbHeaderProgress2.setVisibility(View.GONE);

                                                ImageButton btnCancelar2 = (ImageButton) popupView2.findViewById(R.id.btnCancelar2);
                                                btnCancelar2.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindow2.dismiss();
                                                    }
                                                });

                                                popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);

                                            }
                                        });


                                        final Spinner lstCantidad = (Spinner) popupView.findViewById(R.id.lstCantidad);
                                        TextView lblAgotado = (TextView) popupView.findViewById(R.id.lblAgotado);


                                        // Quantities offered in the spinner; each item uses the
                                        // same text for id and name, e.g. "1", "2", "3".
                                        LinkedList listaCantidad = new LinkedList();

                                        // With selling without stock allowed, a positive stock
                                        // offers 1..stock (stock "3" gives 1, 2, 3), while zero,
                                        // empty or null stock offers 1..100 and marks the order as
                                        // pending. Non-numeric stock makes parseInt throw, and the
                                        // catch shows a toast without opening the popup.
                                        if (oGeneral.VENTA_SIN_STOCK) {
                                            lstCantidad.setVisibility(View.VISIBLE);
                                            lblAgotado.setVisibility(View.GONE);
                                            if (!finalCantidad.equals("null") && !finalCantidad.equals("") && Integer.parseInt(finalCantidad) > 0) {
                                                for (int i = 1; i <= Integer.parseInt(finalCantidad); i++)
                                                    listaCantidad.add(new ObjetosClase("" + i, "" + i));
                                            } else {
                                                // si no tiene stock ofrezco hasta 100 unidades como pendientes
                                                for (int i = 1; i <= 100; i++)
                                                    listaCantidad.add(new ObjetosClase("" + i, "" + i));

                                                sPendientes = "S";
                                            }
                                            ArrayAdapter adapter = new ArrayAdapter(productos.this, R.layout.spinner_item, listaCantidad);
                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            lstCantidad.setAdapter(adapter);
                                        } else {
                                            // Without that switch, only a positive stock shows the
                                            // picker; otherwise the sold-out label replaces it.
                                            if (!finalCantidad.equals("null") && !finalCantidad.equals("") && Integer.parseInt(finalCantidad) > 0) {
                                                lstCantidad.setVisibility(View.VISIBLE);
                                                lblAgotado.setVisibility(View.GONE);
                                                for (int i = 1; i <= Integer.parseInt(finalCantidad); i++)
                                                    listaCantidad.add(new ObjetosClase("" + i, "" + i));

                                                ArrayAdapter adapter = new ArrayAdapter(productos.this, R.layout.spinner_item, listaCantidad);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                lstCantidad.setAdapter(adapter);
                                            } else {
                                                lstCantidad.setVisibility(View.GONE);
                                                lblAgotado.setVisibility(View.VISIBLE);
                                            }
                                        }


                                        // The pending-order notice appears only when the 1..100
                                        // list was used.
                                        final TextView lblSinStock = (TextView) popupView.findViewById(R.id.lblSinStock);
                                        if (sPendientes.equals("S"))
                                            lblSinStock.setVisibility(View.VISIBLE);
                                        else
                                            lblSinStock.setVisibility(View.GONE);

                                        ImageButton btnCancelar = (ImageButton) popupView.findViewById(R.id.btnCancelar);
                                        final Button btnAnadirCesta = (Button) popupView.findViewById(R.id.btnAnadirCesta);
                                        final ImageButton btnInfo = (ImageButton) popupView.findViewById(R.id.btnInfo);
                                        final ImageButton btnCoches = (ImageButton) popupView.findViewById(R.id.btnCoches);
                                        btnAnadirCesta.setTypeface(fuenteTitulo);
                                        // Sold out with no quantity to choose: nothing can be added
                                        btnAnadirCesta.setVisibility(lstCantidad.getVisibility());

                                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);
                                                popupWindow.dismiss();
                                            }
                                        });


                                            // Captures the pending flag ("S" or "") for the
                                            // add-to-basket listener.
                                            final String pendientes_aux = sPendientes;
                                        btnAnadirCesta.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                // The post runs on a plain thread because network
                                                // access is not allowed on the UI thread. The
                                                // selected item's text is the quantity, because
                                                // ObjetosClase.toString returns its name.
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        enviarDatosCesta(sCodigo_cliente, codigo_producto, lstCantidad.getSelectedItem().toString(), finalCantidad, pendientes_aux);
                                                    }
                                                }).start();



                                                // The detail popup closes and the confirmation is
                                                // shown straight away, without waiting for the
                                                // server's reply.
                                                popupWindow.dismiss();
                                                // POPUP
                                                layoutInflater2 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                                popupView2 = layoutInflater2.inflate(R.layout.popup_anadir_cesta, null);
                                                popupWindow2 = new PopupWindow(
                                                        popupView2,
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        true);

                                                ImageButton btnCerrar = (ImageButton) popupView2.findViewById(R.id.btnCerrar);
                                                btnCerrar.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindow2.dismiss();
                                                    }
                                                });

                                                ImageButton btnCesta = (ImageButton) popupView2.findViewById(R.id.btnCesta);
                                                btnCesta.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        // Opens the basket screen and then closes the
                                                        // confirmation.
                                                        Intent intent = new Intent(getApplicationContext(), cesta.class);
                                                        startActivity(intent);
                                                        popupWindow2.dismiss();
                                                    }
                                                });

                                                popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);


                                            }
                                        });


                                        // The info popup shares its layout with the vehicles
                                        // popup; the reference must be stored in sReferenciaInfo
                                        // before GetInfo starts, because the task reads that
                                        // field.
                                        btnInfo.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                // POPUP
                                                layoutInflater2 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                                popupView2 = layoutInflater2.inflate(R.layout.popup_info, null);
                                                popupWindow2 = new PopupWindow(
                                                        popupView2,
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        true);

                                                ImageButton btnCancelar2 = (ImageButton) popupView2.findViewById(R.id.btnCancelar2);
                                                btnCancelar2.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindow2.dismiss();
                                                    }
                                                });

                                                pbHeaderProgressInfo = (ProgressBar) popupView2.findViewById(R.id.pbHeaderProgressInfo);
                                                pbHeaderProgressInfo.setVisibility(View.VISIBLE);

                                                sReferenciaInfo = finalReferencia;

                                                // The popup is shown right after the task starts, so
                                                // its progress bar is visible until
                                                // GetInfo.onPostExecute hides it.
                                                GetInfo getInfo = new GetInfo();
                                                getInfo.execute();

                                                popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);

                                            }
                                        });

                                        // Same layout and order as the info button, but GetCars
                                        // fills the table with the vehicles this reference fits.
                                        btnCoches.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                v.startAnimation(buttonClick);

                                                // POPUP
                                                layoutInflater2 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                                popupView2 = layoutInflater2.inflate(R.layout.popup_info, null);
                                                popupWindow2 = new PopupWindow(
                                                        popupView2,
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        true);

                                                ImageButton btnCancelar2 = (ImageButton) popupView2.findViewById(R.id.btnCancelar2);
                                                btnCancelar2.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        v.startAnimation(buttonClick);
                                                        popupWindow2.dismiss();
                                                    }
                                                });

                                                pbHeaderProgressInfo = (ProgressBar) popupView2.findViewById(R.id.pbHeaderProgressInfo);
                                                pbHeaderProgressInfo.setVisibility(View.VISIBLE);

                                                sReferenciaInfo = finalReferencia;

                                                GetCars getCars = new GetCars();
                                                getCars.execute();

                                                popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);

                                            }
                                        });

                                    // Shown only if every step above succeeded; any exception
                                    // jumps to the toast instead.
                                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            // tableProductos is set at this point because the first matching row
                            // always starts a heading (sFamiliaAnterior begins as "").
                            tableProductos.addView(tableRow2);

                            // me guardo la familia anterior
                            sFamiliaAnterior = sFamilia;
                        }
                    }

                    // Everything is added to the screen in one step after the loop.
                    layoutProductos.addView(layoutPrincipal);
                    layoutProductos.setVisibility(View.VISIBLE);
                } else
                    layoutProductos.setVisibility(View.INVISIBLE);

            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Builds the family button strip: an "all families" button first, then one button each
         * time nombre changes between consecutive products, laid out in rows of a fixed size.
         */
        private void pintarFamilias(JSONArray jsonProductos, LinearLayout layoutFamilias, LinearLayout layoutProductos) {
            try {

                if (jsonProductos != null && jsonProductos.length() > 0) {
                    DisplayMetrics metricsB = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metricsB);
                    int anchoPantalla = metricsB.widthPixels - 10;
                    int altoPantalla = metricsB.heightPixels - 10;

                    // Six buttons per row when the screen is taller than wide, twelve otherwise.
                    int nBotonesPorFila = 6;

                    if (anchoPantalla < altoPantalla) {
                        nBotonesPorFila = 6;
                    }else
                    {
                        nBotonesPorFila = 12;
                    }

                    LinearLayout layoutPrincipal = new LinearLayout(getApplicationContext());
                    layoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutPrincipal.setOrientation(LinearLayout.VERTICAL);
                    layoutPrincipal.setPadding(0, 10, 0, 10);
                    layoutPrincipal.setGravity(Gravity.CENTER);

                    String sFamiliaAnterior = "";
                    LinearLayout layoutBoton = null;
                    int nColumnas = 0;
                    for (int i = 0; i < jsonProductos.length(); i++) {
                        JSONObject o = jsonProductos.getJSONObject(i);

                        final String familia = o.get("nombre").toString();
                        final String sImagen = o.get("foto_familia").toString();

                        //  Si es familia distinta a la anterior, creo una nueva conjunto de botones
                        if (sFamiliaAnterior == "" || !sFamiliaAnterior.equals(familia)) {
                            // Wraps to a new row when the count reaches a multiple of the row size
                            // and adds the finished row first. With 6 per row, the "all" button
                            // and five families fill row one and the sixth family opens row two.
                            if (nColumnas % nBotonesPorFila == 0) {
                                if (nColumnas != 0)
                                    layoutPrincipal.addView(layoutBoton);

                                layoutBoton = new LinearLayout(getApplicationContext());
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.gravity = Gravity.CENTER;
                                layoutBoton.setLayoutParams(params);
                                layoutBoton.setOrientation(LinearLayout.HORIZONTAL);
                                layoutBoton.setPadding(0, 0, 0, 0);

                            }

                            // The "all families" button is added once, before the first family,
                            // and counts as a column; it starts highlighted and is stored as the
                            // selected button.
                            if(nColumnas == 0)
                            {
                                final LinearLayout checkFamiliaTodas = new LinearLayout(getApplicationContext());
                                LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(anchoPantalla / nBotonesPorFila, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params5.setMargins(1, 0, 0, 1);
                                params5.gravity = Gravity.CENTER;
                                checkFamiliaTodas.setLayoutParams(params5);
                                checkFamiliaTodas.setOrientation(LinearLayout.VERTICAL);
                                checkFamiliaTodas.setPadding(5, 20, 5, 10);
                                checkFamiliaTodas.setBackgroundColor(Color.parseColor("#97fff6"));
                                checkFamiliaTodas.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            v.startAnimation(buttonClick);

                                            // Restores the previously highlighted button to the
                                            // normal colour and marks this one as selected.
                                            if (boton_aux != null) {
                                                boton_aux.setBackgroundColor(Color.parseColor("#0ccec0"));
                                            }
                                            boton_aux = checkFamiliaTodas;
                                            checkFamiliaTodas.setBackgroundColor(Color.parseColor("#97fff6"));



                                                // Redraws every product from the last loaded array,
                                                // without a new request.
                                                pintarProductos(jsonProductos, layoutProductos, "");


                                        } catch (Exception ex) {
                                            Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                boton_aux = checkFamiliaTodas;

                                ImageView ivTodas = new ImageView(getApplicationContext());
                                // Icons are half a button wide, e.g. 1070 pixels with 6 per row
                                // gives 89.
                                LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(anchoPantalla / (nBotonesPorFila * 2), anchoPantalla / (nBotonesPorFila * 2));
                                params6.gravity = Gravity.CENTER;
                                // Fixed drawable for the "all" button; a missing one gives id 0
                                // and no background.
                                int id = getApplicationContext().getResources().getIdentifier("todos", "drawable", getApplicationContext().getPackageName());
                                ivTodas.setBackgroundResource(id);
                                ivTodas.setLayoutParams(params6);
                                ivTodas.setPadding(0, 0, 0, 0);

                                ivTodas.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                checkFamiliaTodas.addView(ivTodas);

                                TextView txtTodas = new TextView(getApplicationContext());
                                txtTodas.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                txtTodas.setText("TODAS LAS FAMILIAS");
                                txtTodas.setGravity(Gravity.CENTER);
                                txtTodas.setTextColor(Color.parseColor("#324051"));
                                txtTodas.setTextSize(12);
                                txtTodas.setLines(4);
                                txtTodas.setPadding(0, 0, 0, 0);
                                txtTodas.setTypeface(fuenteTitulo);
                                checkFamiliaTodas.addView(txtTodas);

                                layoutBoton.addView(checkFamiliaTodas);
                                nColumnas++;
                            }

                            // One button per new family name, in the normal colour until tapped.
                            final LinearLayout checkFamilia = new LinearLayout(getApplicationContext());
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(anchoPantalla / nBotonesPorFila, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params2.setMargins(1, 0, 0, 1);
                            params2.gravity = Gravity.CENTER;
                            checkFamilia.setLayoutParams(params2);
                            checkFamilia.setOrientation(LinearLayout.VERTICAL);
                            checkFamilia.setPadding(5, 20, 5, 10);
                            checkFamilia.setBackgroundColor(Color.parseColor("#0ccec0"));
                            checkFamilia.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        v.startAnimation(buttonClick);

                                        if (boton_aux != null) {
                                            boton_aux.setBackgroundColor(Color.parseColor("#0ccec0"));
                                        }
                                        boton_aux = checkFamilia;
                                        checkFamilia.setBackgroundColor(Color.parseColor("#97fff6"));



                                            // Passes the upper-cased name, which pintarProductos
                                            // compares against each row's upper-cased nombre.
                                            pintarProductos(jsonProductos, layoutProductos, familia.toUpperCase());


                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            });

                            final ImageView ivFamilia = new ImageView(getApplicationContext());
                            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(anchoPantalla / (nBotonesPorFila * 2), anchoPantalla / (nBotonesPorFila * 2));
                            params3.gravity = Gravity.CENTER;


                            // Same icon rule as the table headings: remote foto_familia if
                            // present, otherwise a drawable named from the family.
                            if (!sImagen.equals("") && !sImagen.equals("null")) {
                                new DownloadImageTask(ivFamilia)
                                        .execute(oGeneral.URL + sImagen);
                            } else {
                                String sImgFamilia = familia.replace(" ", "_").toLowerCase();
                                int id = getApplicationContext().getResources().getIdentifier(sImgFamilia, "drawable", getApplicationContext().getPackageName());
                                ivFamilia.setBackgroundResource(id);
                            }

                            ivFamilia.setLayoutParams(params3);
                            ivFamilia.setPadding(0, 0, 0, 0);

                            ivFamilia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            checkFamilia.addView(ivFamilia);

                            TextView txtFamilia = new TextView(getApplicationContext());
                            txtFamilia.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            txtFamilia.setText(familia.toUpperCase());
                            txtFamilia.setGravity(Gravity.CENTER);
                            txtFamilia.setTextColor(Color.parseColor("#324051"));
                            txtFamilia.setTextSize(12);
                            txtFamilia.setLines(4);
                            txtFamilia.setPadding(0, 0, 0, 0);
                            txtFamilia.setTypeface(fuenteTitulo);
                            checkFamilia.addView(txtFamilia);

                            layoutBoton.addView(checkFamilia);

                            nColumnas++;

                        }

                        // me guardo la familia anterior
                        sFamiliaAnterior = familia;
                    }

                    // The last, possibly partial, row is added after the loop.
                    layoutPrincipal.addView(layoutBoton);
                    layoutFamilias.addView(layoutPrincipal);

                    // The strip is shown only with more than two columns: the "all" button plus at
                    // least two families. With a single family (2 columns) it is hidden.
                    if (nColumnas > 2)
                        layoutFamilias.setVisibility(View.VISIBLE);
                    else
                        layoutFamilias.setVisibility(View.GONE);

                } else
                    layoutFamilias.setVisibility(View.INVISIBLE);

            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Posts one basket line and returns the server's reply, or null after an error; it is
         * called from a worker thread, never on the UI thread.
         */
        public String enviarDatosCesta(String codigo_cliente, String codigo_producto, String cantidad, String total, String pendientes) {
            try {
                // Se crean los parámetros que se pasarán a la página
                String data = "codigo_cliente=" + URLEncoder.encode(codigo_cliente, "UTF-8") + "&codigo_producto=" + URLEncoder.encode(codigo_producto, "UTF-8");
                // The full stock text is sent with the chosen quantity and the pending flag, so
                // the server gets the same values the picker was built from.
                data += "&cantidad=" + URLEncoder.encode(cantidad, "UTF-8") + "&stock=" + URLEncoder.encode(total, "UTF-8") + "&pendientes=" + URLEncoder.encode(pendientes, "UTF-8");
                return oGeneral.excutePost("app/anadirProductoCesta/", data);
            } catch (Exception e) {
                // Se llama desde un hilo de trabajo: el aviso se muestra en el hilo principal
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Loads the technical data of sReferenciaInfo and fills the shared info popup.
     */
    private class GetInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String consulta = "ref=" + URLEncoder.encode(sReferenciaInfo, "UTF-8");
                // Errors are swallowed silently, leaving jsonInfo with its earlier value.
                jsonInfo = oGeneral.loadData("app/info", consulta);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Rows are added first; the title and "no data" panel are set afterwards from the
                // same array.
                pintarInfo(jsonInfo);

                final LinearLayout layoutSinInfo = (LinearLayout) popupView2.findViewById(R.id.layoutSinInfo);
                TableRow tableRowTituloInfo = (TableRow) popupView2.findViewById(R.id.tableRowTituloInfo);

                // A null array shows the "no data" panel; an empty array shows the title with no
                // rows.
                if (jsonInfo == null) {
                    tableRowTituloInfo.setVisibility(View.GONE);
                    layoutSinInfo.setVisibility(View.VISIBLE);
                } else {
                    tableRowTituloInfo.setVisibility(View.VISIBLE);
                    layoutSinInfo.setVisibility(View.GONE);
                }

                // Hides the vehicles title row, which this layout shares with GetCars.
                TableRow tableRowTituloCar = (TableRow) popupView2.findViewById(R.id.tableRowTituloCar);
                tableRowTituloCar.setVisibility(View.GONE);
                pbHeaderProgressInfo.setVisibility(View.GONE);

            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Appends one grey two-column row per entry (criterion, value) to the table inside
         * popupView2; an empty or null array adds nothing.
         */
        private void pintarInfo(JSONArray jsonInfo) {
            try {
                if (jsonInfo != null && jsonInfo.length() > 0) {

                    DisplayMetrics metricsB = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metricsB);
                    int anchoPantalla = metricsB.widthPixels;
                    int altoPantalla = metricsB.heightPixels;

                    TableLayout tableLayoutInfo = (TableLayout) popupView2.findViewById(R.id.tableInfo);
                    tableLayoutInfo.setColumnShrinkable(0, false);
                    tableLayoutInfo.setColumnShrinkable(1, false);

                    for (int i = 0; i < jsonInfo.length(); i++) {
                        JSONObject c = jsonInfo.getJSONObject(i);

                        String criterio = c.get("criterio").toString();
                        String valor = c.get("valor").toString();

                        // JSON null arrives as the text "null" and is shown as an empty cell.
                        if (criterio.equals("null")) criterio = "";
                        if (valor.equals("null")) valor = "";

                        final TableRow tableRow = new TableRow(getApplicationContext());
                        tableRow.setBackgroundColor(Color.WHITE);
                        tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        tableRow.setPadding(1, 0, 1, 0);

                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params2.setMargins(1, 1, 1, 1);
                        LinearLayout layoutCelda = new LinearLayout(getApplicationContext());
                        layoutCelda.setBackgroundColor(Color.GRAY);
                        layoutCelda.setLayoutParams(params2);
                        TextView txtCelda = new TextView(getApplicationContext());
                        txtCelda.setText(criterio);
                        txtCelda.setTextColor(Color.WHITE);
                        txtCelda.setTextSize(16);
                        txtCelda.setPadding(5, 5, 5, 5);
                        layoutCelda.addView(txtCelda);
                        tableRow.addView(layoutCelda);

                        LinearLayout layoutCelda2 = new LinearLayout(getApplicationContext());
                        layoutCelda2.setBackgroundColor(Color.GRAY);
                        layoutCelda2.setLayoutParams(params2);
                        TextView txtCelda2 = new TextView(getApplicationContext());
                        txtCelda2.setText(valor);
                        txtCelda2.setTextColor(Color.WHITE);
                        txtCelda2.setTextSize(16);
                        txtCelda2.setPadding(5, 5, 5, 5);
                        layoutCelda2.addView(txtCelda2);
                        tableRow.addView(layoutCelda2);

                        tableLayoutInfo.addView(tableRow);
                    }

                }
            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Loads the vehicles that fit sReferenciaInfo into the same popup layout used by GetInfo.
     */
    private class GetCars extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String consulta = "ref=" + URLEncoder.encode(sReferenciaInfo, "UTF-8");
                // As in GetInfo, a failure keeps the previous jsonCars value with nothing logged.
                jsonCars = oGeneral.loadData("app/coches", consulta);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                pintarCars(jsonCars);

                final LinearLayout layoutSinInfo = (LinearLayout) popupView2.findViewById(R.id.layoutSinInfo);
                TableRow tableRowTituloCar = (TableRow) popupView2.findViewById(R.id.tableRowTituloCar);

                // Shows the vehicles title or the "no data" panel, then hides the info title of
                // the shared layout.
                if (jsonCars == null) {
                    tableRowTituloCar.setVisibility(View.GONE);
                    layoutSinInfo.setVisibility(View.VISIBLE);
                } else {
                    tableRowTituloCar.setVisibility(View.VISIBLE);
                    layoutSinInfo.setVisibility(View.GONE);
                }

                TableRow tableRowTituloInfo = (TableRow) popupView2.findViewById(R.id.tableRowTituloInfo);
                tableRowTituloInfo.setVisibility(View.GONE);
                pbHeaderProgressInfo.setVisibility(View.GONE);

            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }

        /**
         * Appends one three-column row per vehicle (maker, model, then description with years) to
         * the table in popupView2.
         */
        private void pintarCars(JSONArray jsonCars) {
            try {
                if (jsonCars != null && jsonCars.length() > 0) {

                    DisplayMetrics metricsB = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metricsB);
                    int anchoPantalla = metricsB.widthPixels;
                    int altoPantalla = metricsB.heightPixels;

                    LinearLayout layoutPrincipal = new LinearLayout(getApplicationContext());
                    layoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutPrincipal.setOrientation(LinearLayout.VERTICAL);
                    layoutPrincipal.setPadding(0, 10, 0, 10);
                    layoutPrincipal.setGravity(Gravity.CENTER);

                    TableLayout tableLayoutInfo = (TableLayout) popupView2.findViewById(R.id.tableInfo);
                    tableLayoutInfo.setColumnShrinkable(0, false);
                    tableLayoutInfo.setColumnShrinkable(1, false);
                    tableLayoutInfo.setColumnShrinkable(2, false);
                    for (int i = 0; i < jsonCars.length(); i++) {
                        JSONObject c = jsonCars.getJSONObject(i);

                        String fabricante = c.get("fabricante").toString();
                        String modelo = c.get("modelo").toString();
                        String descripcion = c.get("descripcion").toString();
                        String desde = c.get("desde").toString();
                        String hasta = c.get("hasta").toString();

                        // Each JSON null is blanked so it never shows as the word "null".
                        if (fabricante.equals("null")) fabricante = "";
                        if (modelo.equals("null")) modelo = "";
                        if (descripcion.equals("null")) descripcion = "";
                        if (desde.equals("null")) desde = "";
                        if (hasta.equals("null")) hasta = "";

                        final TableRow tableRow = new TableRow(getApplicationContext());
                        tableRow.setBackgroundColor(Color.WHITE);
                        tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        tableRow.setPadding(1, 0, 1, 0);

                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params2.setMargins(1, 1, 1, 1);
                        LinearLayout layoutCelda = new LinearLayout(getApplicationContext());
                        layoutCelda.setBackgroundColor(Color.GRAY);
                        layoutCelda.setLayoutParams(params2);
                        TextView txtCelda = new TextView(getApplicationContext());
                        txtCelda.setText(fabricante);
                        txtCelda.setTextColor(Color.WHITE);
                        txtCelda.setPadding(5, 5, 5, 5);
                        layoutCelda.addView(txtCelda);
                        tableRow.addView(layoutCelda);

                        LinearLayout layoutCelda2 = new LinearLayout(getApplicationContext());
                        layoutCelda2.setBackgroundColor(Color.GRAY);
                        layoutCelda2.setLayoutParams(params2);
                        TextView txtCelda2 = new TextView(getApplicationContext());
                        txtCelda2.setText(modelo);
                        txtCelda2.setTextColor(Color.WHITE);
                        txtCelda2.setPadding(5, 5, 5, 5);
                        layoutCelda2.addView(txtCelda2);
                        tableRow.addView(layoutCelda2);

                        LinearLayout layoutCelda3 = new LinearLayout(getApplicationContext());
                        layoutCelda3.setBackgroundColor(Color.GRAY);
                        layoutCelda3.setLayoutParams(params2);
                        TextView txtCelda3 = new TextView(getApplicationContext());
                        // The third cell joins description and years, e.g. "1.9 TDI", "1998" and
                        // "2005" give "1.9 TDI" on one line and "1998 / 2005" below.
                        txtCelda3.setText(descripcion + "\r\n" + desde + " / " + hasta);
                        txtCelda3.setTextColor(Color.WHITE);
                        txtCelda3.setPadding(5, 5, 5, 5);
                        layoutCelda3.addView(txtCelda3);
                        tableRow.addView(layoutCelda3);

                        tableLayoutInfo.addView(tableRow);
                    }

                }
            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Loads the category list for the spinner and works out which position matches the stored
     * category.
     */
    private class GetSuperfamilias extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // No query parameters; every category is requested.
                jsonSuperfamilias = oGeneral.loadData("app/superfamilias", "");

                // The blank first entry is what the selection listener handles as "no category
                // chosen".
                listaSuperfamilias.add(0, "");

                for (int i = 0; i < jsonSuperfamilias.length(); i++) {
                    JSONObject c = jsonSuperfamilias.getJSONObject(i);

                    // Position is the JSON index plus one, e.g. a stored code found at index 2
                    // selects position 3.
                    if (c.get("codigo").toString().equals(sSuperFamilias)) {
                        SUPERFAMILIA_SELECCION = i + 1;
                    }

                    // Each item keeps the code as id and the name as display text.
                    listaSuperfamilias.add(new ObjetosClase(c.get("codigo").toString(), c.get("nombre").toString()));
                }


            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Spinner lstSuperfamilias = (Spinner) findViewById(R.id.lstSuperfamilias);
                // The adapter displays each item's toString, which is the category name, and an
                // empty line for the blank entry.
                ArrayAdapter adapter2 = new ArrayAdapter(productos.this, R.layout.spinner_item_superfamilias, listaSuperfamilias);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                lstSuperfamilias.setAdapter(adapter2);

                // Choosing the stored position makes the listener reload products for that
                // category; with 0 the spinner stays on the blank entry, handled by the listener's
                // id 0 branch.
                if(SUPERFAMILIA_SELECCION != 0)
                    lstSuperfamilias.setSelection(SUPERFAMILIA_SELECCION);

            } catch (Exception ex) {
                Log.d("ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Downloads one image from a URL on a background thread and puts it into the given ImageView
     * on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; every caller passes exactly one.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // decodeStream returns null for data it cannot decode, and a failed download also
                // leaves the bitmap null.
                InputStream in = new URL(urldisplay).openStream();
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
                // A null result clears the image view, and the view is made visible either way.
                bmImage.setImageBitmap(result);
                bmImage.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
        }
    }

    /**
     * Id and name pair for spinner items; toString returns the name so ArrayAdapter displays it
     * and the basket request reads the quantity from it.
     */
    public class ObjetosClase {
        String nombre;
        String id;

        public ObjetosClase(String id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }

        /**
         * Returns the code or quantity kept alongside the display name.
         */
        public String getId() {
            return id;
        }
    }
}
