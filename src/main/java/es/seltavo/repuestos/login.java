/*
 * Login screen. It checks the network, requires a non-empty user and password, and on a background
 * thread posts both form-encoded to app/validateuser/ through general.excutePost. An empty reply
 * is taken as rejected credentials. Any other reply is parsed as a JSON object whose fields are
 * stored as AA_ session keys in the default SharedPreferences before popups starts. Every message
 * from the background thread goes through runOnUiThread, and the back key is disabled.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class login extends AppCompatActivity {

    /**
     * Created in onCreate with this activity as context; the click listener and enviarDatosGET
     * rely on it being set first.
     */
    general oGeneral;
    ProgressBar pbHeaderProgress;
    RelativeLayout layoutControles;
    Typeface fuenteTitulo = null;
    Typeface fuenteNormal = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        oGeneral = new general(this);
        // Fuente de los textes
        fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
        fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        final Button btnEntrar = (Button) findViewById(R.id.btnEntrar);
        final EditText txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        final TextView Pie = (TextView) findViewById(R.id.Pie);

        Pie.setTypeface(fuenteTitulo);
        btnEntrar.setTypeface(fuenteTitulo);
        txtUsuario.setTypeface(fuenteNormal);
        txtPassword.setTypeface(fuenteNormal);

        final TextView lblAvisoLegal = (TextView) findViewById(R.id.avisolegal);
        lblAvisoLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("http://www.legal-site.example/principal/avisolegal");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With no app able to handle ACTION_VIEW, startActivity throws, and the empty
                    // catch ignores it.
                    startActivity(intent);
                } catch (Exception e) {}
            }
        });

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // Appends " - Versión: " and the package's versionName to the footer text set by the
            // layout; if the lookup fails, the footer keeps its original text.
            Pie.setText(Pie.getText() + " - Versión: "+ pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fades the button from full to half opacity as click feedback; it plays only once the
        // network check has passed.
        final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

        // Mostramos la progress bar y ocultamos el layout de los controles
        pbHeaderProgress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        layoutControles = (RelativeLayout) findViewById(R.id.layoutControles);
        pbHeaderProgress.setVisibility(View.VISIBLE);
        layoutControles.setVisibility(View.GONE);

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // With no connection, the click does nothing and shows no message.
                    if (oGeneral.isNetDisponible()) {
                        v.startAnimation(buttonClick);
                        InputMethodManager imm = (InputMethodManager) getSystemService(login.this.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(btnEntrar.getWindowToken(), 0);
                        final String sUsuario = txtUsuario.getText().toString();
                        final String sPassword = txtPassword.getText().toString();
                        // Only empty text is rejected; a value of spaces passes and is sent as it
                        // is.
                        if (sUsuario.equals("")) {
                            txtUsuario.setError("Debe de indicar el usuario");
                            return;
                        }
                        if (sPassword.equals("")) {
                            txtPassword.setError("Debe de indicar la contraseña");
                            return;
                        }
                        // The request runs on a new thread because Android does not allow network
                        // access on the main thread. The final local strings are what the thread
                        // sends.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                final String strRespuesta = enviarDatosGET(sUsuario, sPassword);

                                // strRespuesta is never null, because excutePost and
                                // enviarDatosGET both return "" on failure; a network error
                                // therefore also lands here and shows the credentials message.
                                if (strRespuesta.equals("")){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Lógica de la UI aquí
                                            Toast.makeText(login.this, "El Usuario/Contraseña son incorrectos", Toast.LENGTH_LONG).show();;
                                        }
                                    });
                                }else{
                                    try{
                                        // Guardamos todas las variables de sesión
                                        setUsuario(strRespuesta, sPassword);
                                        // The application context only names the target class;
                                        // startActivity is this activity's own method, so no
                                        // NEW_TASK flag is needed.
                                        Intent intent = new Intent(getApplicationContext(), popups.class);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // Este hilo no es el principal: el aviso se muestra en el hilo principal
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "ERROR"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        // The click handler returns at once; the outcome is handled entirely
                        // inside the thread.
                        t.start();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "ERROR"+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mostramos los controles y ocultamos la progress bar
        pbHeaderProgress.setVisibility(View.GONE);
        layoutControles.setVisibility(View.VISIBLE);
    }

    /**
     * Parses strRespuesta as a JSON object and stores codigo, nombre, usuario, correo,
     * tipo_cliente, provincia and the typed password under AA_ keys. A non-object reply or a
     * missing field throws before commit, so nothing is written and a toast is posted to the main
     * thread.
     */
    public void setUsuario(String strRespuesta, String sPasswordT){
        try {
            JSONObject dataRaw = new JSONObject(strRespuesta);
            // Almacenamos los valores del usuario recibido desde el WS
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AA_CODIGO", dataRaw.getString("codigo"));
            editor.putString("AA_NOMBRE", dataRaw.getString("nombre"));
            editor.putString("AA_USUARIO", dataRaw.getString("usuario"));
            editor.putString("AA_PASSWORD", sPasswordT);
            editor.putString("AA_CORREO", dataRaw.getString("correo"));
            // Calculamos en función del precio asignado
            if (dataRaw.getString("precio2").equals("S"))
                editor.putString("AA_PRECIO","2");
            else if (dataRaw.getString("precio3").equals("S"))
                editor.putString("AA_PRECIO","3");
            else if (dataRaw.getString("precio4").equals("S"))
                editor.putString("AA_PRECIO","4");
            else if (dataRaw.getString("precio5").equals("S"))
                editor.putString("AA_PRECIO","5");
            else
                editor.putString("AA_PRECIO","1");
            editor.putString("AA_TIPO_CLIENTE",dataRaw.getString("tipo_cliente"));
            editor.putString("AA_PROVINCIA",dataRaw.getString("provincia"));
            editor.commit();
        } catch (Exception e) {
            // Se llama desde el hilo del botón entrar: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR"+e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends a POST through excutePost with both values URL-encoded as UTF-8, so "a b&c" is sent as
     * "a+b%26c". Returns the raw reply, or "" on failure, the same value an empty reply gives.
     */
    public String enviarDatosGET(String sUsuario, String sPassword){
        try {
            String param = "usuario=" + URLEncoder.encode(sUsuario,"UTF-8") + "&password=" + URLEncoder.encode(sPassword,"UTF-8");
            String strRespuesta = oGeneral.excutePost("app/validateuser/", param);
            return strRespuesta;
        } catch (Exception e) {
            // Se llama desde el hilo del botón entrar: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR"+e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
            // Vacío, como excutePost cuando falla
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // Deshabilitado el botón back
    }
}
