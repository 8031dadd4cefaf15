/*
 * Shared helper that each screen builds with its own Context. It holds the server base address,
 * checks connectivity, and posts form-encoded data to paths under that base. The reply comes back
 * either as raw text or as a parsed JSON array. It also drives navigation from the side drawer.
 * Session and vehicle-selection values live in the default SharedPreferences under AA_ keys:
 * logout and the home menu entry blank them before starting the next screen, and putName reads the
 * stored name back into a view. The network calls block until the whole reply is read, and on
 * Android they must run off the main thread.
 */
package es.seltavo.repuestos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class general {

    /**
     * Base prefix joined directly to each ruta_url, so it ends in a slash and callers pass paths
     * without a leading one, for example "app/validateuser/" giving the base followed by
     * app/validateuser/.
     */
    public String SERVIDOR = "https://www.tienda.example/";
    /**
     * Same host without the trailing slash, overridable through the constructor in the same way as
     * SERVIDOR.
     */
    public String URL = "https://www.tienda.example";
    public Boolean VENTA_SIN_STOCK = true;
    /**
     * Context used for system services, preferences, toasts and starting activities; every
     * navigation call in this class goes through it.
     */
    Context mContext;

    // Constructor
    public general(Context context){
        this.mContext = context;
        // Los ajustes repuestos.servidor y repuestos.url apuntan a otro servidor (el de pruebas)
        SERVIDOR = System.getProperty("repuestos.servidor", SERVIDOR);
        // When a property is not set, getProperty returns the field's current value, so the
        // defaults above stay in place.
        URL = System.getProperty("repuestos.url", URL);
    }

    /**
     * Gives true only when an active network exists and reports itself connected. No active
     * network (null), a disconnected one, or any exception all give false.
     */
    public boolean isNetDisponible() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
            }
            return connected;
        } catch (Exception e) {
            return connected;
        }
    }

    public String getServidor(){
        return SERVIDOR;
    }

    /**
     * Accepts an optional sign, optional integer digits, an optional point and at least one final
     * digit: "-12", "+0.5" and ".5" match, while "3." and "" do not. A null str throws.
     */
    private boolean isNumeric(String str)
    {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Posts strPostData, already form-encoded by the caller, to SERVIDOR + ruta_url. The reply
     * lines are joined with no separator, so a reply of "a" then "b" comes back as "ab". Any
     * failure, including an HTTP error status (for which getInputStream throws), yields "", the
     * same value an empty reply gives.
     */
    public String excutePost(String ruta_url, String strPostData) {
        HttpURLConnection connection = null;
        String respuestaWS = "";
        try {
            URL url = new URL(SERVIDOR + ruta_url);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(strPostData.length()));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // writeBytes keeps only the low byte of each char, so the body is expected to be
            // ASCII, as URL-encoded form data is.
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.writeBytes(strPostData);
            os.flush();
            // The body is written and closed before the input stream is requested; reading the
            // response is what completes the exchange.
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String linea;
            StringBuffer buffer = new StringBuffer ();
            while ((linea = reader.readLine()) != null) {
                buffer.append(linea);
            }
            reader.close();
            respuestaWS = buffer.toString();
        } catch (Exception e) {
            // Log.d no admite un mensaje nulo (hay excepciones sin mensaje)
            Log.d("ERROR",String.valueOf(e.getMessage()));
            respuestaWS = "";
        } finally {
            // Runs on success and failure alike; connection is still null only if building the URL
            // or openConnection failed.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return respuestaWS;
    }

    /**
     * Sends the same POST as excutePost, but the reply must be a JSON array. The array is wrapped
     * as the value of key "val" so JSONObject can parse it, then taken back out. Returns null for
     * an empty reply, any I/O failure, or a body that is not an array, because getJSONArray then
     * throws.
     */
    public JSONArray loadData(String ruta_url, String strPostData) {
        HttpURLConnection connection = null;
        JSONArray arraLoad = null;
        try {
            URL url = new URL(SERVIDOR+ruta_url);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(strPostData.length()));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.writeBytes(strPostData);
            os.flush();
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String linea;
            StringBuffer buffer = new StringBuffer ();
            while ((linea = reader.readLine()) != null) {
                buffer.append(linea);
                // Each line is followed by '\r', which JSON treats as whitespace between tokens,
                // so a reply spread over several lines still parses.
                buffer.append('\r');
            }
            reader.close();
            // Only a reply with no lines at all gives "" here. A single blank line becomes "\r",
            // and {"val":\r} then fails to parse, which also ends as null.
            if (buffer.toString().equals(""))
                return null;
            // Cargamos los datos y los devolvemos
            String datosJson = "{\"val\":"+buffer.toString()+"}";
            JSONObject jObject = new JSONObject(datosJson);
            arraLoad = jObject.getJSONArray("val");
        } catch (Exception e) {
            // Log.d no admite un mensaje nulo (hay excepciones sin mensaje)
            Log.d("ERROR",String.valueOf(e.getMessage()));
            arraLoad = null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return arraLoad;
    }

    /**
     * Logs out by blanking the session and vehicle-selection keys and committing them
     * synchronously. It then starts login with FLAG_ACTIVITY_NEW_TASK, which lets the start work
     * even when mContext is not an Activity. Errors are shown as a toast rather than thrown.
     */
    public void salir(){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AA_CODIGO", "");
            editor.putString("AA_NOMBRE", "");
            editor.putString("AA_USUARIO", "");
            editor.putString("AA_PASSWORD", "");
            editor.putString("AA_CORREO", "");
            editor.putString("AA_PASSWORD","");
            editor.putString("AA_PRECIO","");
            editor.putString("AA_TIPO_CLIENTE","");
            editor.putString("AA_MARCA", "");
            editor.putString("AA_MODELO", "");
            editor.putString("AA_KTYPE", "");
            editor.putString("AA_KW", "");
            editor.putString("AA_HP", "");
            editor.putString("AA_DESPLAZAMIENTO", "");
            editor.putString("AA_MOTOR", "");
            editor.putString("AA_CODMOTOR", "");
            editor.putString("AA_REFERENCIA", "");
            editor.putString("AA_CODIGO_MOTOR", "");
            editor.putString("AA_SUPERFAMILIA", "");
            editor.putString("AA_DESCRIPCION", "");
            editor.putString("AA_CILINDROS", "");
            editor.putString("AA_DESDE", "");
            editor.putString("AA_HASTA", "");
            editor.commit();
            Intent intentLogin = new Intent(mContext, login.class);
            intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intentLogin);
        } catch (Exception e) {
            Toast.makeText(mContext, "ERROR"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each known item id starts its screen: menu_inicio first clears the vehicle-selection keys,
     * and menu_exit logs out. Any other id only closes the drawer. Returns true in every case,
     * even after an exception, which is shown as a toast, so the item always counts as handled.
     */
    public boolean menu(MenuItem item, DrawerLayout drwLayout) {
        try {
            switch (item.getItemId())
            {
                case R.id.menu_inicio:
                    // Limpiando la memoria para que aparezca inicio y no se quede anterior
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Only the vehicle-selection keys are blanked; the login keys stay, so the
                    // user remains signed in on the home screen.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("AA_MARCA", "");
                    editor.putString("AA_MODELO", "");
                    editor.putString("AA_KTYPE", "");
                    editor.putString("AA_KW", "");
                    editor.putString("AA_HP", "");
                    editor.putString("AA_DESPLAZAMIENTO", "");
                    editor.putString("AA_MOTOR", "");
                    editor.putString("AA_CODMOTOR", "");
                    editor.putString("AA_REFERENCIA", "");
                    editor.putString("AA_CODIGO_MOTOR", "");
                    editor.putString("AA_SUPERFAMILIA", "");
                    editor.putString("AA_DESCRIPCION", "");
                    editor.putString("AA_CILINDROS", "");
                    editor.putString("AA_DESDE", "");
                    editor.putString("AA_HASTA", "");
                    editor.commit();
                    // Inicio
                    Intent intentInicio = new Intent(mContext, botonera.class);
                    intentInicio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentInicio);
                break;
                case R.id.menu_mensaje:
                    Intent intentPopups = new Intent(mContext, popups.class);
                    intentPopups.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentPopups);
                break;
                case R.id.menu_mis_pedidos:
                    Intent intentMisPedidos = new Intent(mContext, mispedidos.class);
                    intentMisPedidos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentMisPedidos);
                break;
                case R.id.menu_ofertas:
                    Intent intentSolicitudOfertas = new Intent(mContext, ofertas.class);
                    intentSolicitudOfertas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentSolicitudOfertas);
                break;
                case R.id.menu_top_ventas:
                    Intent intentTopVentas = new Intent(mContext, top_ventas.class);
                    intentTopVentas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentTopVentas);
                break;
                case R.id.menu_cesta:
                    Intent intent_cesta = new Intent(mContext, cesta.class);
                    intent_cesta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent_cesta);
                break;
                case R.id.menu_mis_datos:
                    Intent intent_misdatos = new Intent(mContext, misdatos.class);
                    intent_misdatos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent_misdatos);
                break;
                case R.id.menu_exit:
                    salir();
                break;
            }
            // Reached after every case, menu_exit included, so the drawer closes while the new
            // screen starts.
            drwLayout.closeDrawers();
        } catch (Exception e) {
            Toast.makeText(mContext, "ERROR"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Puts the stored AA_NOMBRE into txtLogin inside v, or empty text before login and after
     * salir. v must contain that view, otherwise findViewById returns null and setText throws.
     */
    public void putName(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        TextView nombre = (TextView)v.findViewById(R.id.txtLogin);
        nombre.setText(prefs.getString("AA_NOMBRE", ""));
    }
}
