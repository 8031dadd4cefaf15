/*
 * Lets the signed-in user view and edit their profile, then sends the changes to the server.
 * onCreate starts GetDatos, which fetches the record for the code stored under AA_CODIGO. Its
 * onPostExecute fills the text boxes, saves the province and country codes, and only then starts
 * GetProvincias and GetPaises, which fill both spinners and preselect those codes. The spinner
 * listeners turn a selected position into the numeric codes PROVINCIA and PAIS. The update button
 * checks every field, posts through enviarDatosGET on a worker thread, and on success writes name,
 * user, email and any changed password to default preferences before opening MainActivity.
 */
package es.seltavo.repuestos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class misdatos extends AppCompatActivity {

    /**
     * Fades from full opacity to half; it is played on the update button only when the network
     * check passes.
     */
    final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
    /**
     * Shown in onCreate and hidden either when the country spinner is bound or when loading the
     * profile fails; the province task never changes it.
     */
    ProgressBar pbHeaderProgress;
    Typeface fuenteTitulo= null;
    Typeface fuenteNormal= null;
    /**
     * Profile rows returned by "app/misdatos"; only the element at index 0 is read.
     */
    JSONArray jsonMisDatos = null;
    /**
     * Spinner backing lists: index 0 holds an empty-string placeholder and each later entry
     * matches the JSON row one index lower, so spinner position p maps to row p-1.
     */
    LinkedList<Object> listaProvincias = new LinkedList<>();
    LinkedList<Object> listaPaises = new LinkedList<>();
    /**
     * Raw rows are kept so the spinner listeners can read the "codigo" of the chosen row by
     * position.
     */
    JSONArray v_provincias=null;
    JSONArray v_paises=null;
    /**
     * Code of the chosen province, with 0 meaning none chosen; the update button refuses to send
     * while it is 0.
     */
    long PROVINCIA = 0;
    /**
     * Spinner position to preselect, for example 4 when the profile's code matches row index 3; 0
     * means no match, so no preselection happens.
     */
    int PROVINCIA_SELECCION = 0;
    /**
     * Province code from the profile as text; it must be set before GetProvincias runs, because
     * that task compares each row's code against it.
     */
    String codigo_provincia = "";
    /**
     * Country fields follow the same rules as the three province fields above, with PAIS checked
     * by the update button and PAIS_SELECCION and codigo_pais used by GetPaises.
     */
    long PAIS = 0;
    int PAIS_SELECCION = 0;
    String codigo_pais = "";

    /**
     * Helper built on the application context; it supplies the network check, the JSON loads, the
     * post, the drawer header and the menu handling.
     */
    general oGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misdatos);
//----------------  FUENTES --------------------------
        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
        pbHeaderProgress=findViewById(R.id.pbHeaderProgress);
        pbHeaderProgress.setVisibility(View.VISIBLE);
        TextView lblTitulo = (TextView) findViewById(R.id.lblTitulo);
//-------------- BASE DE DATOS --------------------
        oGeneral= new general(getApplicationContext());
        // GetDatos's onPostExecute runs on the main thread after onCreate returns, so the
        // listeners set below are already attached when the spinners later receive adapters.
        GetDatos getDatos = new GetDatos();
        getDatos.execute();
        final Spinner lstProvincia = (Spinner) findViewById(R.id.lstProvincia);
        lstProvincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank placeholder. Position 2, for example, reads v_provincias
                // row 1 and parses its "codigo" as a long. A missing array, missing key or
                // non-numeric code falls into the catch and resets the value to 0, which counts as
                // not chosen.
                if (position != 0){
                    try{
                        JSONObject oFila = v_provincias.getJSONObject(position-1);
                        PROVINCIA=Long.parseLong(oFila.get("codigo").toString());
                    }catch(Exception e){
                        PROVINCIA=0;
                    }
                }else{
                    PROVINCIA=0;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                PROVINCIA=0;
            }
        });
        final Spinner lstPais = (Spinner) findViewById(R.id.lstPais);
        lstPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0){
                    try{
                        // Same position-to-row mapping as the province spinner, using v_paises.
                        JSONObject oFila = v_paises.getJSONObject(position-1);
                        PAIS=Long.parseLong(oFila.get("codigo").toString());
                    }catch(Exception e){
                        PAIS=0;
                    }
                }else{
                    PAIS=0;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                PAIS=0;
            }
        });
//-------------- CAPTAR EL CLICK -----------------
        final Button btnActualizar = (Button) findViewById(R.id.btnActualizar);
        btnActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try{
                    // With no network the tap does nothing and shows no message.
                    if (oGeneral.isNetDisponible()) {
                        //Start animation
                        v.startAnimation(buttonClick);
                        //--------- CIERRA TECLADO VIRTUAL ------------------------
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(btnActualizar.getWindowToken(), 0);
                        final EditText txtNombre = (EditText) findViewById(R.id.txtNombre);
                        final EditText txtCIF = (EditText) findViewById(R.id.txtCIF);
                        final EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
                        final EditText txtContrasena = (EditText) findViewById(R.id.txtContrasena);
                        final EditText txtCorreo = (EditText) findViewById(R.id.txtCorreo);
                        final EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
                        final EditText txtDireccion = (EditText) findViewById(R.id.txtDireccion);
                        final EditText txtLocalidad = (EditText) findViewById(R.id.txtLocalidad);
                        final EditText txtCPostal = (EditText) findViewById(R.id.txtCPostal);
                        final String sNombre = txtNombre.getText().toString();
                        final String sCIF = txtCIF.getText().toString();
                        final String sUsuario = txtUsuario.getText().toString();
                        final String sCorreo = txtCorreo.getText().toString();
                        String sPassword = txtContrasena.getText().toString();
                        final String sTelefono = txtTelefono.getText().toString();
                        final String sDireccion = txtDireccion.getText().toString();
                        final String sLocalidad = txtLocalidad.getText().toString();
                        final String sCPostal = txtCPostal.getText().toString();

                        // "******" is the placeholder GetDatos writes into the password box, so an
                        // untouched box sends an empty password, and the success branch then
                        // leaves the stored one alone.
                        if(sPassword.equals("******")){
                            sPassword="";
                        }
                        // Every check runs before the single return, so each empty field gets its
                        // own error marker at once, not just the first.
                        boolean Llenos=true;
                        if(sNombre.equals("")){
                            txtNombre.setError("Debe de indicar el nombre");
                            Llenos = false;
                        }
                        if(sCIF.equals("")){
                            txtCIF.setError("Debe de indicar el CIF");
                            Llenos = false;
                        }
                        if(sUsuario.equals("")){
                            txtUsuario.setError("Debe de indicar el usuario");
                            Llenos = false;
                        }
                        if(sCorreo.equals("")){
                            txtCorreo.setError("Debe de indicar el correo");
                            Llenos = false;
                        }
                        if(sTelefono.equals("")){
                            txtTelefono.setError("Debe de indicar el teléfono");
                            Llenos = false;
                        }
                        if(sDireccion.equals("")){
                            txtDireccion.setError("Debe de indicar la dirección");
                            Llenos = false;
                        }
                        if(sLocalidad.equals("")){
                            txtLocalidad.setError("Debe de indicar la localidad");
                            Llenos = false;
                        }
                        if(sCPostal.equals("")){
                            txtCPostal.setError("Debe de indicar el código postal");
                            Llenos = false;
                        }
                        if(PROVINCIA == 0){
                            // The spinner's selected row view is cast to TextView so the error
                            // marker can be put on it, which relies on the spinner_lista row being
                            // a TextView.
                            TextView errorText = (TextView)lstProvincia.getSelectedView();
                            errorText.setError("Debe de indicar la provincia");
                            Llenos = false;
                        }
                        if(PAIS == 0){
                            TextView errorText = (TextView)lstPais.getSelectedView();
                            errorText.setError("Debe de indicar el país");
                            Llenos = false;
                        }
                        if(!Llenos){
                            return;
                        }
                        // sPassword is reassigned above, so it is copied into a final variable
                        // that the anonymous Runnable can capture.
                        final String sContrasena = sPassword;
                        // enviarDatosGET blocks on the network, so it runs off the main thread,
                        // and every toast or view change goes back through runOnUiThread.
                        Thread thread = new Thread(new Runnable(){
                            @Override
                            public void run() {
                                String success = enviarDatosGET(sNombre, sCIF, sUsuario, sContrasena, sCorreo, sTelefono, sDireccion, sLocalidad, sCPostal, PROVINCIA, PAIS);
                                // The response is matched as text: "YA_EXISTE" means the user name
                                // is taken, "KO" or "" means failure, and any other string is
                                // taken as success.
                                if(success.equals("YA_EXISTE")){
                                    runOnUiThread(new Runnable(){
                                        public void run() {
                                            Toast.makeText(misdatos.this, "El usuario ya existe en la base de datos",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }else if(success.equals("KO") || success.equals("")){
                                    // "KO", o vacío cuando el envío falló: no se guardó nada
                                    runOnUiThread(new Runnable(){
                                        public void run() {
                                            Toast.makeText(misdatos.this, "Error en la actualización de datos",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }else{
                                    runOnUiThread(new Runnable(){
                                    public void run() {
                                        Context context = getApplicationContext();
                                        // Name, user and email are always overwritten; AA_CODIGO
                                        // is left as it was. commit writes synchronously before
                                        // MainActivity is started.
                                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("AA_NOMBRE",sNombre);
                                        editor.putString("AA_USUARIO",sUsuario);
                                        // La contraseña solo se guarda si se ha cambiado
                                        if(!sContrasena.equals("")){
                                            editor.putString("AA_PASSWORD",sContrasena);
                                        }
                                        editor.putString("AA_CORREO",sCorreo);
                                        editor.commit();
                                        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                        startActivity(intent);
                                        Toast.makeText(misdatos.this, "Datos actualizados",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                }
                            }
                        });
                        thread.start();
                    }
                }catch(Exception ex) {
                    // Only exceptions thrown on the main thread during the click land here;
                    // anything thrown inside the worker thread is not caught by this block.
                    Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //-------------------- MENU ---------------------------
        final NavigationView navview = (NavigationView) findViewById(R.id.navview);
        View headerView = navview.getHeaderView(0);
        // The drawer header view is handed to oGeneral, which fills it.
        oGeneral.putName(headerView);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView nv = (NavigationView) findViewById(R.id.navview);
        Menu menu = navview.getMenu();
        // Marks the third drawer item (index 2) as checked.
        MenuItem menuItem = menu.getItem(2);
        menuItem.setChecked(true);
        ImageView imageView = (ImageView) findViewById(R.id.imageMenu);
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The drawer is opened from the end edge, matching Gravity.END.
                drawerLayout.openDrawer(Gravity.END);
            }
        });
        //--------------- FIN MENU ---------------------------
        nv.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        //llamo a la clase general que tiene todos los menús
                        return oGeneral.menu(menuItem, drawerLayout);
                    }
                });
    }
//--------------------- ENVIAR DATOS ---------------------------
    public String enviarDatosGET(final String esNombre, final String esCIF, final String esUsuario, final String esPassword, final String esCorreo, final String esTelefono, final String esDireccion, final String esLocalidad, final String esCPostal, long iPROVINCIA, long iPAIS){
        String sDatos = "";
        try{
            Context context = getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The user code defaults to "" when it is not stored, which sends "codigo=".
            final String sCodigoUsuario = sharedPref.getString("AA_CODIGO", "");
            String data = URLEncoder.encode("codigo", "UTF-8") + "=" + URLEncoder.encode(sCodigoUsuario, "UTF-8");
            data += "&" + URLEncoder.encode("nombre", "UTF-8") + "=" + URLEncoder.encode(esNombre, "UTF-8");
            data += "&" + URLEncoder.encode("cif", "UTF-8") + "=" + URLEncoder.encode(esCIF, "UTF-8");
            data += "&" + URLEncoder.encode("usuario", "UTF-8") + "=" + URLEncoder.encode(esUsuario, "UTF-8");
            data += "&" + URLEncoder.encode("contrasena", "UTF-8") + "=" + URLEncoder.encode(esPassword, "UTF-8");
            data += "&" + URLEncoder.encode("correo", "UTF-8") + "=" + URLEncoder.encode(esCorreo, "UTF-8");
            data += "&" + URLEncoder.encode("telefono", "UTF-8") + "=" + URLEncoder.encode(esTelefono, "UTF-8");
            data += "&" + URLEncoder.encode("direccion", "UTF-8") + "=" + URLEncoder.encode(esDireccion, "UTF-8");
            data += "&" + URLEncoder.encode("localidad", "UTF-8") + "=" + URLEncoder.encode(esLocalidad, "UTF-8");
            data += "&" + URLEncoder.encode("codigo_postal", "UTF-8") + "=" + URLEncoder.encode(esCPostal, "UTF-8");
            data += "&" + URLEncoder.encode("provincia", "UTF-8") + "=" + URLEncoder.encode(iPROVINCIA+"", "UTF-8");
            data += "&" + URLEncoder.encode("pais", "UTF-8") + "=" + URLEncoder.encode(iPAIS+"", "UTF-8");
            String sURL = "app/setUsuario/";
            sDatos = oGeneral.excutePost(sURL,data);
//---------------- FIN ENVIO DE DATOS --------------------------------------
        } catch (Exception e) {
            // Se llama desde el hilo del botón actualizar: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Stays "" when the send threw, and the caller treats that the same as "KO".
        return sDatos;
    }

//------ CARGARA LOS PAISES POR AJAX Y METO LOS DATOS EN EL SPINNER --------
    private class GetPaises extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                //--------------------- RECIBIR DATOS --------------------------------------
                String sURL = "app/getPaises";
                String sCadena = "";
                // If this call or any row fails, the exception is only logged, and the list may
                // hold just the placeholder and the rows added before the failure.
                v_paises=oGeneral.loadData(sURL,sCadena);
                // The placeholder goes in before any rows so that position 0 stays blank and the
                // row index plus 1 gives the spinner position.
                listaPaises.add(0, "");
                for (int x = 0; x < v_paises.length(); x++)
                {
                    JSONObject fila = v_paises.getJSONObject(x);
                    // Codes are compared as text with codigo_pais. A match at index 5 gives
                    // PAIS_SELECCION = 6.
                    if(fila.get("codigo").toString().equals(codigo_pais)){
                        PAIS_SELECCION = x+ 1;
                    }
                    // The code is parsed as an int for the display object, while the listener
                    // reads it again from v_paises as a long.
                    listaPaises.add(new ObjetosClase(Integer.parseInt(fila.get("codigo").toString()), fila.get("nombre").toString().trim()));
                }
                //--------------------- FIN RECIBIR DATOS --------------------------------------
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Spinner combo = (Spinner) findViewById(R.id.lstPais);
            // ArrayAdapter displays each item through toString, so the placeholder shows as blank
            // and each ObjetosClase shows its name.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(misdatos.this, R.layout.spinner_lista, listaPaises);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(adapter);
            // setSelection fires the spinner listener, which sets PAIS from the matching row.
            // Without a match the spinner stays on the blank row and PAIS stays 0 until the user
            // picks a country.
            if(PAIS_SELECCION!=0){
                combo.setSelection(PAIS_SELECCION);
            }
            // Hidden here, after the country list is bound, regardless of whether the province
            // list has finished.
            pbHeaderProgress.setVisibility(View.GONE);
        }
    }
//------ CARGARA LAS PROVINCIAS POR AJAX Y METO LOS DATOS EN EL SPINNER --------
    private class GetProvincias extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                //--------------------- RECIBIR DATOS --------------------------------------
                String sURL = "app/getProvincias";
                String sCadena = "";
                v_provincias=oGeneral.loadData(sURL,sCadena);
                listaProvincias.add(0, "");
                for (int x = 0; x < v_provincias.length(); x++)
                {
                    JSONObject fila = v_provincias.getJSONObject(x);
                    if(fila.get("codigo").toString().equals(codigo_provincia)){
                        PROVINCIA_SELECCION = x+ 1;
                    }
                    listaProvincias.add(new ObjetosClase(Integer.parseInt(fila.get("codigo").toString()), fila.get("nombre").toString().trim()));
                }
                //--------------------- FIN RECIBIR DATOS --------------------------------------
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Spinner combo = (Spinner) findViewById(R.id.lstProvincia);
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(misdatos.this, R.layout.spinner_lista, listaProvincias);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(adapter);
            // Selecting the matched position triggers the listener, which sets PROVINCIA. Without
            // a match PROVINCIA stays 0.
            if(PROVINCIA_SELECCION!=0){
                combo.setSelection(PROVINCIA_SELECCION);
            }
        }
    }
//------ CARGARA LOS DATOS POR AJAX Y METO LOS DATOS EN LAS CAJAS --------
    private class GetDatos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                //--------------- BUSCO EL CODIGO DEL USUARIO --------------------
                Context context = getApplicationContext();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String sCodigoUsuario= sharedPref.getString("AA_CODIGO", "");
                String data = URLEncoder.encode("codigo", "UTF-8") + "=" + URLEncoder.encode(sCodigoUsuario, "UTF-8");
//--------------------- RECIBIR DATOS --------------------------------------
                String sURL = "app/misdatos";
                String sCadena = data;
                jsonMisDatos=oGeneral.loadData(sURL,sCadena);
            }catch(Exception e){
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
//----------------- LOS DATOS LOS METO EN LA CAJAS --------------------
            try {
                JSONObject oFila = jsonMisDatos.getJSONObject(0);
                String sNombre = oFila.get("nombre").toString();
                String sCIF = oFila.get("cif").toString();
                String sUsuario = oFila.get("usuario").toString();
                String sCorreo = oFila.get("correo").toString();
                String sTelefono = oFila.get("telefono").toString();
                String sDireccion = oFila.get("direccion").toString();
                String sLocalidad = oFila.get("localidad").toString();
                String sCPostal = oFila.get("codigo_postal").toString();
                // Both codes are saved to fields before the spinner tasks start, because those
                // tasks compare against them in the background.
                codigo_provincia = oFila.get("provincia").toString();
                codigo_pais = oFila.get("pais").toString();

                // JSON nulls come back from toString as the text "null", so they are shown as
                // empty boxes. The province and country codes are not mapped this way, so a "null"
                // code matches no row and nothing is preselected.
                if(sNombre.equals("null")){
                    sNombre="";
                }
                if(sCIF.equals("null")){
                    sCIF="";
                }
                if(sUsuario.equals("null")){
                    sUsuario="";
                }
                if(sCorreo.equals("null")){
                    sCorreo="";
                }
                if(sTelefono.equals("null")){
                    sTelefono="";
                }
                if(sDireccion.equals("null")){
                    sDireccion="";
                }
                if(sLocalidad.equals("null")){
                    sLocalidad="";
                }
                if(sCPostal.equals("null")){
                    sCPostal="";
                }
                //-------------------- CARGAR LOS TEXTOS ----------------
                final EditText txtNombre = (EditText) findViewById(R.id.txtNombre);
                final EditText txtCIF = (EditText) findViewById(R.id.txtCIF);
                final EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
                final EditText txtContrasena = (EditText) findViewById(R.id.txtContrasena);
                final EditText txtCorreo = (EditText) findViewById(R.id.txtCorreo);
                final EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
                final EditText txtDireccion = (EditText) findViewById(R.id.txtDireccion);
                final EditText txtLocalidad = (EditText) findViewById(R.id.txtLocalidad);
                final EditText txtCPostal = (EditText) findViewById(R.id.txtCPostal);
                txtNombre.setText(sNombre);
                txtCIF.setText(sCIF);
                txtUsuario.setText(sUsuario);
                // The real password is never shown; the click handler recognises this exact
                // placeholder and sends an empty password instead.
                txtContrasena.setText("******");
                txtCorreo.setText(sCorreo);
                txtTelefono.setText(sTelefono);
                txtDireccion.setText(sDireccion);
                txtLocalidad.setText(sLocalidad);
                txtCPostal.setText(sCPostal);
                // The spinner tasks start only after the profile loads, so a failed profile load
                // leaves both spinners without adapters. Plain execute runs AsyncTasks one after
                // another, so provinces load before countries.
                GetProvincias getProvincias = new GetProvincias();
                getProvincias.execute();
                GetPaises getPaises = new GetPaises();
                getPaises.execute();
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
                // Sin datos (p. ej. sin red): se avisa y se quita la espera
                Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                pbHeaderProgress.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Pairs a numeric code with a display name. toString returns the name so array adapters can
     * show it, while the spinner listeners read the code from the JSON rows rather than from
     * getId.
     */
    public class ObjetosClase {

        int id;
        String nombre;

        public ObjetosClase(int id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }

        public int getId() {
            return id;
        }
    }
}
