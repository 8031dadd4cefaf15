/*
 * Drives the splash screen through three start-up paths: no active network, a saved session
 * checked against the fake store, and a network with no saved session. The class does not extend
 * ConTienda, so only the session test starts the store, and it stops it in finally; the other two
 * tests run without a store. Each path ends in the activity that the splash launches, read through
 * Pruebas.siguienteVentana.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tienda.ServidorTienda;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void sinRedMuestraElErrorYRefrescarVuelveAEmpezar() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric's ConnectivityManager shadow reports being
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View error = splash.findViewById(R.id.layoutError);
        Pruebas.esperar(() -> error.getVisibility() == View.VISIBLE);
        // Refresh relaunches the splash activity itself rather than retrying in place.
        splash.findViewById(R.id.imageRefrescar).performClick();
        assertEquals(SplashScreenActivity.class.getName(), Pruebas.siguienteVentana().getComponent().getClassName());
    }

    @Test
    public void conSesionGuardadaValidaYAbreLosMensajesOElLogin() throws Exception {
        ServidorTienda tienda = Pruebas.arrancarTienda();
        try {
            SharedPreferences.Editor editor = Pruebas.prefs().edit();
            // Both keys are committed before the splash is built, so they are already stored when
            // setup() creates it.
            editor.putString("AA_USUARIO", "taller").putString("AA_PASSWORD", "taller123").commit();
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            assertEquals(popups.class.getName(), Pruebas.siguienteVentana().getComponent().getClassName());
            // A valid pair also leaves the client code from the store in preferences.
            assertEquals("CL01", Pruebas.prefs().getString("AA_CODIGO", ""));

            // The same editor changes only the password and keeps the user, so the pair no longer
            // matches and the splash opens login.
            editor.putString("AA_PASSWORD", "caducada").commit();
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            assertEquals(login.class.getName(), Pruebas.siguienteVentana().getComponent().getClassName());
        } finally {
            tienda.parar();
        }
    }

    @Test
    public void conRedYSinSesionAbreElLoginConLaVersion() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent intent = Pruebas.siguienteVentana();
        assertEquals(login.class.getName(), intent.getComponent().getClassName());

        // The splash's own intent is passed to login, and the footer must end with the version
        // text.
        login pantalla = Robolectric.buildActivity(login.class, intent).setup().get();
        TextView pie = pantalla.findViewById(R.id.Pie);
        assertTrue(pie.getText().toString().endsWith("Versión: 1.0"));
    }
}
