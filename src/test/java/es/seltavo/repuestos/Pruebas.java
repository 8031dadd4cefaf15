package es.seltavo.repuestos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// Ayudas de las pruebas: esperar a los hilos de la app y leer la siguiente ventana que abre
final class Pruebas {

    private Pruebas() {
    }

    // Procesa el hilo principal hasta que se cumple la condición (los hilos de la app van aparte)
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("No se cumplió la condición a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Espera a que la app abra otra ventana y la devuelve
    static Intent siguienteVentana() {
        final Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }
}
