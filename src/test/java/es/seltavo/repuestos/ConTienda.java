package es.seltavo.repuestos;

import org.junit.After;
import org.junit.Before;

import tienda.ServidorTienda;

// Base de las pruebas que hablan con la tienda: cada prueba tiene su sustituto nuevo
public abstract class ConTienda {
    ServidorTienda tienda;

    @Before
    public void arrancar() throws Exception {
        tienda = Pruebas.arrancarTienda();
    }

    @After
    public void parar() {
        tienda.parar();
    }
}
