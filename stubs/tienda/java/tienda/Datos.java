// Stand-in for the car-parts shop server, used only for running and testing the app; not the real server.
// Datos: the small data set of one ServidorTienda, and the state the app changes (baskets, orders, client data).
package tienda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Datos {

    static final class Cliente {
        String codigo, nombre, cif, usuario, contrasena, correo, telefono, direccion, localidad, codigoPostal, tipo;
        Integer provincia, pais;
        int tarifa, descuento; // price tier 1..5, % off
    }

    static final class Vehiculo {
        String marca, modelo, descripcion, combustible, codigoMotor;
        Integer ktype, desde, hasta;
        int kw, cv, cc, cilindros;
    }

    static final class Categoria {
        String codigo, nombre, imagen, filtroCoche;
    }

    static final class Familia {
        String codigo, nombre, nombre2, foto, categoria;
    }

    static final class Producto {
        String codigo, referencia, ajena, nombre, familia, foto;
        Integer stock;
        long[] precios = new long[5]; // cents, tiers 1..5
        String[] info;                // criterio, valor, criterio, valor...
        List<Vehiculo> coches = new ArrayList<>();
    }

    static final class Linea {
        Producto producto;
        int cantidad;
        boolean pendiente;
    }

    static final class Pedido {
        String codigo, cliente, fecha, fichero;
        int cantidad;
        long total;
    }

    static final class Mensaje {
        String lista, tipo, nombre, fichero1, fichero2;
    }

    final List<Cliente> clientes = new ArrayList<>();
    final List<Vehiculo> vehiculos = new ArrayList<>();
    final List<Categoria> categorias = new ArrayList<>();
    final Map<String, Familia> familias = new LinkedHashMap<>();
    final List<Producto> productos = new ArrayList<>();
    final List<Mensaje> mensajes = new ArrayList<>();
    final Map<Integer, String> provincias = new LinkedHashMap<>();
    final Map<Integer, String> paises = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<String, Linea>> cestas = new HashMap<>();
    final List<Pedido> pedidos = new ArrayList<>();
    int siguientePedido = 1001;

    Datos() {
        cliente("CL01", "Talleres Ruiz S.L.", "B28123456", "taller", "taller123", "taller@ruiz.example", "910000001",
                "Calle Mayor 1", "Madrid", "28001", 28, 724, "TALLER", 2, 10);
        cliente("CL02", "Recambios Costa S.A.", "A35123456", "costa", "costa123", "compras@costa.example", "928000002",
                "Avenida Marítima 5", "Las Palmas de Gran Canaria", "35001", 35, 724, "DISTRIBUIDOR", 4, 0);
        cliente("CL03", "Ana Martín", "12345678Z", "ana", "ana123", "ana@correo.example", null,
                null, null, null, null, null, "PARTICULAR", 1, 0);

        vehiculo("Audi", "A3 (8P)", 10101, "2.0 TDI", 103, 140, 1968, 4, 2003, 2013, "Diésel", "BKD");
        vehiculo("Audi", "A4 (B8)", 10102, "2.0 TDI", 105, 143, 1968, 4, 2008, 2015, "Diésel", "CAGA");
        vehiculo("Land Rover", "Discovery 3", null, "2.7 TD V6 4x4", 140, 190, 2720, 6, 2004, 2009, "Diésel", "276DT");
        vehiculo("Land Rover", "Discovery 3", null, "4.4 V8 4x4", 220, 299, 4394, 8, 2004, 2009, "Gasolina", "448PN");
        vehiculo("Land Rover", "Freelander 2", null, "2.2 TD4", 110, 150, 2179, 4, 2006, null, "Diésel", "224DT");
        vehiculo("Land Rover", "Freelander 2", null, "2.2 SD4", 140, 190, 2179, 4, 2010, null, "Diésel", "224DT");
        vehiculo("Mercedes-Benz", "Clase A (W176)", 10401, "A 180 CDI", 80, 109, 1461, 4, 2012, 2018, "Diésel", "OM607");
        vehiculo("Mercedes-Benz", "Clase C (W204)", null, "C 220 CDI", 125, 170, 2143, 4, 2007, 2014, "Diésel", "OM651");
        vehiculo("Mercedes-Benz", "Clase C (W204)", null, "C 200 Kompressor", 135, 184, 1796, 4, 2007, 2014, "Gasolina", "M271");
        vehiculo("Mercedes-Benz", "Sprinter (906)", null, "313 CDI", 95, 129, 2143, 4, 2009, 2018, "Diésel", "OM651");
        vehiculo("Seat", "Exeo (3R2)", 10302, "2.0 TDI", 105, 143, 1968, 4, 2009, 2013, "Diésel", "CAGA");
        vehiculo("Seat", "Leon (1P1)", 10301, "2.0 TDI", 103, 140, 1968, 4, 2005, 2012, "Diésel", "BKD");
        vehiculo("Volkswagen", "Golf VI (5K1)", 10201, "1.6 TDI", 77, 105, 1598, 4, 2008, 2013, "Diésel", "CAYC");
        vehiculo("Volkswagen", "Passat (3C2)", 10202, "2.0 TDI", 103, 140, 1968, 4, 2005, 2010, "Diésel", "BKD");

        categoria("1", "Filtros", "superfamilia_filtros.png", "N");
        categoria("2", "Frenos", "superfamilia_frenos.png", "N");
        categoria("3", "Motor y distribución", "superfamilia_motor.png", null);
        categoria("4", "Aceites y líquidos", "superfamilia_aceites.png", "S");

        familia("10", "Filtros de aceite", null, "/img/familias/filtros_aceite.png", "1");
        familia("11", "Filtros de aire", null, null, "1");
        familia("20", "Pastillas de freno", "PASTILLAS", "/img/familias/pastillas.png", "2");
        familia("21", "Discos de freno", null, "/img/familias/discos.png", "2");
        familia("30", "Kits de distribución", "DISTRIBUCION", null, "3");
        familia("40", "Aceite de motor", null, "/img/familias/aceite.png", "4");
        familia("41", "Anticongelantes", null, null, "4");

        // vehicles by their place in the list above, from 1
        producto("P001", "FAC-101", "W712/93", "Filtro de aceite", "10", 12, true, 850, new int[]{1, 2, 11, 12, 14},
                "Altura", "79 mm", "Diámetro", "76 mm", "Rosca", "3/4-16 UNF");
        producto("P002", "FAC-102", "HU7008Z", "Filtro de aceite de cartucho", "10", 0, true, 1090, new int[]{8, 9, 10},
                "Altura", "115 mm", "Diámetro", "65 mm");
        producto("P003", "FAI-201", null, "Filtro de aire", "11", 5, true, 2150, new int[]{3, 4, 5},
                "Longitud", "310 mm", "Anchura", "240 mm");
        producto("P004", "FAI-202", "C30005", "Filtro de aire de panel", "11", null, false, 1480, new int[]{2, 11, 14},
                "Longitud", "285 mm");
        producto("P005", "PF-301", "GDB1550", "Pastillas de freno delanteras", "20", 8, true, 3200, new int[]{1, 12, 13},
                "Eje", "Delantero", "Espesor", "20 mm", "Testigo de desgaste", "No");
        producto("P006", "PF-302", null, "Pastillas de freno traseras", "20", 3, true, 2790, new int[]{5, 6, 8},
                "Eje", "Trasero", "Espesor", "17 mm");
        producto("P007", "DF-401", "DF4294", "Disco de freno ventilado", "21", 4, true, 4500, new int[]{1, 13},
                "Diámetro", "288 mm", "Espesor", "25 mm");
        producto("P008", "KD-501", null, "Kit de distribución", "30", 2, true, 12900, new int[]{1, 2, 11, 12, 14},
                "Dientes", "141", "Bomba de agua", "No");
        producto("P009", "KD-502", "CT1028WP1", "Kit de distribución con bomba de agua", "30", 0, false, 18950, new int[]{3},
                "Bomba de agua", "Sí");
        producto("P010", "AC-601", null, "Aceite de motor 5W30 5 L", "40", 20, false, 3990, new int[]{},
                "Viscosidad", "5W30", "Capacidad", "5 L");
        producto("P011", "AC-602", null, "Aceite de motor 10W40 5 L", "40", null, false, 2490, new int[]{},
                "Viscosidad", "10W40", "Capacidad", "5 L");
        producto("P012", "AN-701", null, "Anticongelante 50 % 5 L", "41", 15, true, 1250, new int[]{});

        mensaje("popups", "TALLER", "Bienvenido a la tienda de recambios. Horario de 8:00 a 20:00.", null, null);
        mensaje("popups", "TALLER", "Nuevo catálogo de frenos", null, "catalogo_frenos.pdf");
        mensaje("popups", "TALLER", "Promoción de filtros", "promo_filtros.png", "promo_filtros.pdf");
        mensaje("ofertas", "TALLER", "Oferta de aceite 5W30", "oferta_aceite.png", "oferta_aceite.pdf");
        mensaje("ofertas", "TALLER", "10 % en pastillas de freno este mes", null, null);
        mensaje("ofertas", "DISTRIBUIDOR", "Condiciones para distribuidores", null, "condiciones_distribuidor.pdf");
        mensaje("ofertas", "DISTRIBUIDOR", "Palés de anticongelante", "oferta_distribuidor.png", null);
        mensaje("topventas", "TALLER", "Pastillas de freno PF-301", "top_pastillas.png", null);
        mensaje("topventas", "TALLER", "Filtro de aceite FAC-101", null, "ficha_fac101.pdf");
        mensaje("topventas", "DISTRIBUIDOR", "Kit de distribución KD-501", null, null);

        provincias.put(7, "Illes Balears");
        provincias.put(8, "Barcelona");
        provincias.put(28, "Madrid");
        provincias.put(35, "Las Palmas");
        provincias.put(38, "Santa Cruz de Tenerife");
        provincias.put(41, "Sevilla");
        provincias.put(46, "Valencia");
        paises.put(724, "España");
        paises.put(620, "Portugal");
        paises.put(250, "Francia");
        paises.put(276, "Alemania");
    }

    private void cliente(String codigo, String nombre, String cif, String usuario, String contrasena, String correo,
                         String telefono, String direccion, String localidad, String cp, Integer provincia, Integer pais,
                         String tipo, int tarifa, int descuento) {
        Cliente c = new Cliente();
        c.codigo = codigo; c.nombre = nombre; c.cif = cif; c.usuario = usuario; c.contrasena = contrasena;
        c.correo = correo; c.telefono = telefono; c.direccion = direccion; c.localidad = localidad; c.codigoPostal = cp;
        c.provincia = provincia; c.pais = pais; c.tipo = tipo; c.tarifa = tarifa; c.descuento = descuento;
        clientes.add(c);
    }

    private void vehiculo(String marca, String modelo, Integer ktype, String descripcion, int kw, int cv, int cc,
                          int cilindros, Integer desde, Integer hasta, String combustible, String codigoMotor) {
        Vehiculo v = new Vehiculo();
        v.marca = marca; v.modelo = modelo; v.ktype = ktype; v.descripcion = descripcion; v.kw = kw; v.cv = cv;
        v.cc = cc; v.cilindros = cilindros; v.desde = desde; v.hasta = hasta; v.combustible = combustible;
        v.codigoMotor = codigoMotor;
        vehiculos.add(v);
    }

    private void categoria(String codigo, String nombre, String imagen, String filtroCoche) {
        Categoria c = new Categoria();
        c.codigo = codigo; c.nombre = nombre; c.imagen = imagen; c.filtroCoche = filtroCoche;
        categorias.add(c);
    }

    private void familia(String codigo, String nombre, String nombre2, String foto, String categoria) {
        Familia f = new Familia();
        f.codigo = codigo; f.nombre = nombre; f.nombre2 = nombre2; f.foto = foto; f.categoria = categoria;
        familias.put(codigo, f);
    }

    private void producto(String codigo, String referencia, String ajena, String nombre, String familia, Integer stock,
                          boolean foto, long precio1, int[] coches, String... info) {
        Producto p = new Producto();
        p.codigo = codigo; p.referencia = referencia; p.ajena = ajena; p.nombre = nombre; p.familia = familia;
        p.stock = stock; p.foto = foto ? "/img/productos/" + codigo + ".png" : null; p.info = info;
        int[] porcentaje = {100, 92, 86, 80, 75};
        for (int i = 0; i < 5; i++) p.precios[i] = Math.round(precio1 * porcentaje[i] / 100.0);
        for (int n : coches) p.coches.add(vehiculos.get(n - 1));
        productos.add(p);
    }

    private void mensaje(String lista, String tipo, String nombre, String fichero1, String fichero2) {
        Mensaje m = new Mensaje();
        m.lista = lista; m.tipo = tipo; m.nombre = nombre; m.fichero1 = fichero1; m.fichero2 = fichero2;
        mensajes.add(m);
    }

    Cliente cliente(String codigo) {
        for (Cliente c : clientes) if (c.codigo.equals(codigo)) return c;
        return null;
    }

    Producto producto(String codigo) {
        for (Producto p : productos) if (p.codigo.equals(codigo)) return p;
        return null;
    }

    Categoria categoriaDe(Producto p) {
        String codigo = familias.get(p.familia).categoria;
        for (Categoria c : categorias) if (c.codigo.equals(codigo)) return c;
        return null;
    }
}
