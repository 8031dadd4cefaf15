// Stand-in for the car-parts shop server, used only for running and testing the app; not the real server.
// ServidorTienda: answers the app's form posts (SERVIDOR + "app/...") from its own Datos, and serves the files
// under ficheros/ and the pictures at "/PATH" (see /work/shared/TIENDA.md).
package tienda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import tienda.Datos.Cliente;
import tienda.Datos.Linea;
import tienda.Datos.Mensaje;
import tienda.Datos.Pedido;
import tienda.Datos.Producto;
import tienda.Datos.Vehiculo;

public final class ServidorTienda {

    private final Datos datos = new Datos();
    private final Path raiz;
    private final Map<String, String> estaticos = new HashMap<>(); // path under raiz -> PDF title, or null for a PNG
    private final HttpServer http;
    private final ExecutorService hilos;

    private ServidorTienda(int puerto) throws IOException {
        raiz = Files.createTempDirectory("tienda");
        for (Datos.Categoria c : datos.categorias) estaticos.put("ficheros/" + c.imagen, null);
        for (Datos.Familia f : datos.familias.values()) {
            estaticos.put("img/categorias/" + f.categoria + ".png", null);
            if (f.foto != null) estaticos.put(f.foto.substring(1), null);
        }
        for (Producto p : datos.productos) if (p.foto != null) estaticos.put(p.foto.substring(1), null);
        for (Mensaje m : datos.mensajes) {
            if (m.fichero1 != null) estaticos.put("ficheros/" + m.fichero1, null);
            if (m.fichero2 != null) estaticos.put("ficheros/" + m.fichero2, m.nombre);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
        hilos = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "tienda");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(hilos);
        http.createContext("/", this::atender);
        http.start();
    }

    public static ServidorTienda iniciar(int puerto) throws IOException {
        return new ServidorTienda(puerto);
    }

    /** The app's SERVIDOR, with trailing slash. */
    public String servidor() {
        return url() + "/";
    }

    /** The app's URL, where the pictures named with a leading "/" are. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
        hilos.shutdownNow();
        try (var rutas = Files.walk(raiz)) {
            rutas.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignorada) {
        }
    }

    public static void main(String[] args) throws IOException {
        ServidorTienda s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::parar));
        System.out.println("Tienda (stand-in) en " + s.servidor());
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) {
        try {
            String ruta = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (ruta.startsWith("app/")) {
                Map<String, String> f = formulario(ex);
                String respuesta;
                synchronized (datos) {
                    respuesta = responder(ruta.substring(4), f);
                }
                if (respuesta == null) enviar(ex, 404, "text/plain", new byte[0]);
                else enviar(ex, 200, "application/json; charset=utf-8", respuesta.getBytes(StandardCharsets.UTF_8));
            } else {
                Path fichero = fichero(ruta);
                if (fichero == null) enviar(ex, 404, "text/plain", new byte[0]);
                else enviar(ex, 200, ruta.endsWith(".pdf") ? "application/pdf" : "image/png", Files.readAllBytes(fichero));
            }
        } catch (Exception e) {
            try {
                enviar(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignorada) {
            }
        } finally {
            ex.close();
        }
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        if (cuerpo.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    private static Map<String, String> formulario(HttpExchange ex) throws IOException {
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> f = new HashMap<>();
        for (String parte : ((query == null ? "" : query) + "&" + cuerpo).split("&")) {
            if (parte.isEmpty()) continue;
            int i = parte.indexOf('=');
            String k = i < 0 ? parte : parte.substring(0, i), v = i < 0 ? "" : parte.substring(i + 1);
            try {
                f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                f.put(k, v);
            }
        }
        return f;
    }

    /** The file at that path under raiz, writing the data set's pictures and PDFs on first use; null when none. */
    private Path fichero(String ruta) throws IOException {
        if (ruta.isEmpty() || ruta.contains("..")) return null;
        Path p = raiz.resolve(ruta).normalize();
        if (!p.startsWith(raiz)) return null;
        synchronized (datos) {
            if (!Files.isRegularFile(p) && estaticos.containsKey(ruta)) {
                String titulo = estaticos.get(ruta);
                if (titulo == null) Ficheros.png(p, ruta);
                else Ficheros.pdf(p, titulo, List.of("Documento de la tienda de recambios.", ruta.substring(9)));
            }
        }
        return Files.isRegularFile(p) ? p : null;
    }

    // ---------------------------------------------------------------- answers

    private String responder(String nombre, Map<String, String> f) throws IOException {
        switch (nombre) {
            case "validateuser": return validar(f);
            case "marcas": return marcas(f);
            case "modelos": return modelos(f);
            case "caracteristicas": return caracteristicas(f);
            case "superfamilias": return superfamilias();
            case "productos2": return productos(f);
            case "info": return info(f);
            case "coches": return coches(f);
            case "anadirProductoCesta": return anadir(f);
            case "borrarProductoCesta": return borrar(f);
            case "getCesta": return cesta(f);
            case "confirmarProductoCesta": return confirmar(f);
            case "historico": return historico(f);
            case "misdatos": return misDatos(f);
            case "getProvincias": return codigos(datos.provincias);
            case "getPaises": return codigos(datos.paises);
            case "setUsuario": return setUsuario(f);
            case "popups": case "ofertas": case "topventas": return mensajes(nombre, f);
            default: return null;
        }
    }

    private String validar(Map<String, String> f) {
        for (Cliente c : datos.clientes) {
            if (c.usuario.equalsIgnoreCase(campo(f, "usuario")) && c.contrasena.equals(f.getOrDefault("password", ""))) {
                Map<String, Object> o = obj("codigo", c.codigo, "nombre", c.nombre, "usuario", c.usuario, "correo", c.correo);
                for (int t = 2; t <= 5; t++) o.put("precio" + t, c.tarifa == t ? "S" : "N");
                o.put("tipo_cliente", c.tipo);
                o.put("provincia", c.provincia);
                return json(o);
            }
        }
        return "";
    }

    private String marcas(Map<String, String> f) {
        TreeSet<String> marcas = new TreeSet<>();
        for (Vehiculo v : datos.vehiculos) if (conMotor(v, f)) marcas.add(v.marca);
        List<Object> filas = new ArrayList<>();
        for (String m : marcas) filas.add(obj("fabricante", m));
        return lista(filas);
    }

    private String modelos(Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        List<String> sinKtype = new ArrayList<>();
        for (Vehiculo v : datos.vehiculos) {
            if (!normal(v.marca).equals(normal(campo(f, "sMarca"))) || !conMotor(v, f)) continue;
            if (v.ktype != null) {
                filas.add(obj("modelo", v.modelo, "ktype", v.ktype, "cv", v.cv, "motorcode", v.codigoMotor, "kw", v.kw,
                        "cc", v.cc, "motor", v.descripcion + " " + v.combustible));
            } else if (!sinKtype.contains(v.modelo)) {
                sinKtype.add(v.modelo);
                filas.add(obj("modelo", v.modelo, "ktype", null, "cv", null, "motorcode", null, "kw", null, "cc", null,
                        "motor", null));
            }
        }
        return lista(filas);
    }

    private String caracteristicas(Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        for (Vehiculo v : datos.vehiculos) {
            if (normal(v.marca).equals(normal(campo(f, "sMarca"))) && v.modelo.equalsIgnoreCase(campo(f, "sModelo")))
                filas.add(obj("descripcion", v.descripcion, "kw", v.kw, "hp", v.cv, "cilindros", v.cilindros,
                        "desde", v.desde, "hasta", v.hasta, "motor", v.combustible, "CodigoMotor", v.codigoMotor));
        }
        return lista(filas);
    }

    private String superfamilias() {
        List<Object> filas = new ArrayList<>();
        for (Datos.Categoria c : datos.categorias)
            filas.add(obj("codigo", c.codigo, "nombre", c.nombre, "imagen", c.imagen, "filtro_coche", c.filtroCoche));
        return lista(filas);
    }

    private String productos(Map<String, String> f) {
        Cliente c = datos.cliente(campo(f, "codigo_cliente"));
        String ref = campo(f, "ref"), sup = campo(f, "sup");
        List<Vehiculo> coches = ref.isEmpty() && !"S".equals(campo(f, "filtro_coche")) ? vehiculos(f) : null;
        List<Object> filas = new ArrayList<>();
        for (String familia : datos.familias.keySet()) {   // rows grouped by family
            for (Producto p : datos.productos) {
                if (!p.familia.equals(familia)) continue;
                Datos.Categoria cat = datos.categoriaDe(p);
                boolean vale;
                if (!ref.isEmpty()) vale = esReferencia(p, ref);
                else if (coches == null) vale = sup.isEmpty() ? "S".equals(cat.filtroCoche) : cat.codigo.equals(sup);
                else vale = (sup.isEmpty() || cat.codigo.equals(sup)) && !Collections.disjoint(p.coches, coches);
                if (!vale) continue;
                Datos.Familia fam = datos.familias.get(familia);
                Map<String, Object> o = obj("codigo", p.codigo, "nombre", fam.nombre, "nombre2", fam.nombre2,
                        "nombre_producto", p.nombre, "foto", p.foto, "imagen_categoria", "/img/categorias/" + cat.codigo + ".png",
                        "referencia", p.referencia);
                if (p.ajena != null) o.put("referencia_ajena", p.ajena);
                o.putAll(obj("stock", p.stock, "precio", dinero(p.precios[(c == null ? 1 : c.tarifa) - 1]),
                        "foto_familia", fam.foto, "categoria", cat.nombre));
                filas.add(o);
            }
        }
        return lista(filas);
    }

    /** The vehicles described by the fields productos sends: by ktype, else by brand, model, variant and kW. */
    private List<Vehiculo> vehiculos(Map<String, String> f) {
        String ktype = campo(f, "ktype"), marca = campo(f, "marca"), modelo = campo(f, "modelo");
        String descripcion = campo(f, "descripcion"), kw = campo(f, "kw");
        List<Vehiculo> r = new ArrayList<>();
        for (Vehiculo v : datos.vehiculos) {
            if (!ktype.isEmpty()) {
                if (ktype.equals(String.valueOf(v.ktype))) r.add(v);
            } else if ((!marca.isEmpty() || !modelo.isEmpty())
                    && (marca.isEmpty() || normal(marca).equals(normal(v.marca)))
                    && (modelo.isEmpty() || modelo.equalsIgnoreCase(v.modelo))
                    && (descripcion.isEmpty() || descripcion.equalsIgnoreCase(v.descripcion))
                    && (kw.isEmpty() || kw.equals(String.valueOf(v.kw)))) {
                r.add(v);
            }
        }
        return r;
    }

    private String info(Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        Producto p = porReferencia(campo(f, "ref"));
        if (p != null) for (int i = 0; i + 1 < p.info.length; i += 2) filas.add(obj("criterio", p.info[i], "valor", p.info[i + 1]));
        return lista(filas);
    }

    private String coches(Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        Producto p = porReferencia(campo(f, "ref"));
        if (p != null) for (Vehiculo v : p.coches)
            filas.add(obj("fabricante", v.marca, "modelo", v.modelo, "descripcion", v.descripcion + " " + v.cv + " CV",
                    "desde", v.desde, "hasta", v.hasta));
        return lista(filas);
    }

    private String anadir(Map<String, String> f) {
        Cliente c = datos.cliente(campo(f, "codigo_cliente"));
        Producto p = datos.producto(campo(f, "codigo_producto"));
        Integer cantidad = entero(campo(f, "cantidad"));
        if (c == null || p == null || cantidad == null || cantidad <= 0) return "KO";
        Linea l = new Linea();
        l.producto = p;
        l.cantidad = cantidad;
        l.pendiente = "S".equals(campo(f, "pendientes")) || p.stock == null || p.stock <= 0;
        datos.cestas.computeIfAbsent(c.codigo, k -> new LinkedHashMap<>()).put(p.codigo, l);
        return "OK";
    }

    private String borrar(Map<String, String> f) {
        LinkedHashMap<String, Linea> cesta = datos.cestas.get(campo(f, "codigo_cliente"));
        return cesta != null && cesta.remove(campo(f, "codigo_producto")) != null ? "OK" : "KO";
    }

    private String cesta(Map<String, String> f) {
        Cliente c = datos.cliente(campo(f, "codigo_cliente"));
        LinkedHashMap<String, Linea> cesta = c == null ? null : datos.cestas.get(c.codigo);
        if (cesta == null || cesta.isEmpty()) return "";
        int tarifa = tarifa(f, c);
        List<Object> lineas = new ArrayList<>();
        for (Linea l : cesta.values()) {
            long precio = l.producto.precios[tarifa - 1], neto = neto(precio, c);
            lineas.add(obj("codigo", l.producto.codigo, "referencia", l.producto.referencia, "nombre", l.producto.nombre,
                    "precio", dinero(precio), "precio_descuento", String.valueOf(c.descuento), "precio_neto", dinero(neto),
                    "cantidad", l.cantidad, "total", dinero(neto * l.cantidad), "pendientes", l.pendiente ? "S" : "N",
                    "imagen_categoria", "/img/categorias/" + datos.categoriaDe(l.producto).codigo + ".png",
                    "foto", l.producto.foto, "stock", l.producto.stock));
        }
        List<Object> respuesta = new ArrayList<>();
        respuesta.add(lineas);
        for (long importe : totales(cesta.values(), c, tarifa, portes(f, c, cesta.values(), tarifa)))
            respuesta.add(dinero(importe));
        return json(respuesta);
    }

    private String confirmar(Map<String, String> f) throws IOException {
        Cliente c = datos.cliente(campo(f, "codigo_cliente"));
        LinkedHashMap<String, Linea> cesta = c == null ? null : datos.cestas.get(c.codigo);
        if (cesta == null || cesta.isEmpty()) return "";
        int tarifa = tarifa(f, c);
        long portes = portes(f, c, cesta.values(), tarifa);
        List<Linea> conStock = new ArrayList<>(), pendientes = new ArrayList<>();
        for (Linea l : cesta.values()) (l.pendiente ? pendientes : conStock).add(l);
        List<String> ficheros = new ArrayList<>();
        for (List<Linea> grupo : Arrays.asList(conStock, pendientes)) {
            if (grupo.isEmpty()) continue;
            ficheros.add(pedido(c, grupo, tarifa, portes, campo(f, "observaciones"), grupo == pendientes));
            portes = 0; // shipping is charged once, on the first document
        }
        cesta.clear();
        return String.join("###", ficheros);
    }

    /** Records one order and writes its PDF under ficheros/; returns the file name. */
    private String pedido(Cliente c, List<Linea> lineas, int tarifa, long portes, String observaciones, boolean pendiente)
            throws IOException {
        Pedido p = new Pedido();
        p.codigo = String.valueOf(datos.siguientePedido++);
        p.cliente = c.codigo;
        p.fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        p.fichero = "pedido_" + p.codigo + (pendiente ? "_pendiente" : "") + ".pdf";
        long[] t = totales(lineas, c, tarifa, portes);
        p.total = t[5];
        List<String> texto = new ArrayList<>(List.of("Cliente: " + c.nombre + " (" + c.codigo + ")", "Fecha: " + p.fecha,
                pendiente ? "Productos pendientes de recibir (sin stock)" : "Productos en stock", ""));
        for (Linea l : lineas) {
            long neto = neto(l.producto.precios[tarifa - 1], c);
            p.cantidad += l.cantidad;
            texto.add(l.producto.referencia + "  " + l.producto.nombre + "  " + l.cantidad + " x " + dinero(neto)
                    + " EUR = " + dinero(neto * l.cantidad) + " EUR");
        }
        String[] etiquetas = {"Subtotal", "Descuento", "Portes", "Total", "IVA (21 %)", "Total pedido"};
        texto.add("");
        for (int i = 0; i < 6; i++) texto.add(etiquetas[i] + ": " + dinero(t[i]) + " EUR");
        if (!observaciones.isEmpty()) texto.add("Observaciones: " + observaciones);
        Ficheros.pdf(raiz.resolve("ficheros").resolve(p.fichero), "Pedido " + p.codigo, texto);
        datos.pedidos.add(p);
        return p.fichero;
    }

    private String historico(Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        for (int i = datos.pedidos.size() - 1; i >= 0; i--) {
            Pedido p = datos.pedidos.get(i);
            if (p.cliente.equals(campo(f, "codigo")))
                filas.add(obj("codigo", p.codigo, "fecha", p.fecha, "totalcantidad", p.cantidad, "supertotal", dinero(p.total),
                        "fichero", p.fichero));
        }
        return lista(filas);
    }

    private String misDatos(Map<String, String> f) {
        Cliente c = datos.cliente(campo(f, "codigo"));
        if (c == null) return "";
        return lista(List.<Object>of(obj("nombre", c.nombre, "cif", c.cif, "usuario", c.usuario, "correo", c.correo,
                "telefono", c.telefono, "direccion", c.direccion, "localidad", c.localidad, "codigo_postal", c.codigoPostal,
                "provincia", c.provincia, "pais", c.pais)));
    }

    private String setUsuario(Map<String, String> f) {
        Cliente c = datos.cliente(campo(f, "codigo"));
        String usuario = campo(f, "usuario");
        if (c == null || usuario.isEmpty()) return "KO";
        for (Cliente otro : datos.clientes) if (otro != c && otro.usuario.equalsIgnoreCase(usuario)) return "YA_EXISTE";
        c.nombre = campo(f, "nombre");
        c.cif = campo(f, "cif");
        c.usuario = usuario;
        if (!f.getOrDefault("contrasena", "").isEmpty()) c.contrasena = f.get("contrasena");
        c.correo = campo(f, "correo");
        c.telefono = campo(f, "telefono");
        c.direccion = campo(f, "direccion");
        c.localidad = campo(f, "localidad");
        c.codigoPostal = campo(f, "codigo_postal");
        c.provincia = entero(campo(f, "provincia"));
        c.pais = entero(campo(f, "pais"));
        return "OK";
    }

    private String mensajes(String lista, Map<String, String> f) {
        List<Object> filas = new ArrayList<>();
        for (Mensaje m : datos.mensajes)
            if (m.lista.equals(lista) && m.tipo.equalsIgnoreCase(campo(f, "tipo_cliente")))
                filas.add(obj("nombre", m.nombre, "fichero1", m.fichero1, "fichero2", m.fichero2));
        return lista(filas);
    }

    private static String codigos(Map<Integer, String> tabla) {
        List<Object> filas = new ArrayList<>();
        tabla.forEach((codigo, nombre) -> filas.add(obj("codigo", codigo, "nombre", nombre)));
        return lista(filas);
    }

    // ---------------------------------------------------------------- helpers

    private static String campo(Map<String, String> f, String nombre) {
        return f.getOrDefault(nombre, "").trim();
    }

    private static Integer entero(String s) {
        try {
            int n = Integer.parseInt(s.trim());
            return n == 0 ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Brand names compared as the screens send them: "Land Rover", "land rover", "land_rover", "mercedesbenz". */
    private static String normal(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private boolean conMotor(Vehiculo v, Map<String, String> f) {
        String codigo = campo(f, "sCodigoMotor");
        return codigo.isEmpty() || normal(codigo).equals(normal(v.codigoMotor));
    }

    private static boolean esReferencia(Producto p, String ref) {
        return normal(ref).equals(normal(p.referencia)) || (p.ajena != null && normal(ref).equals(normal(p.ajena)));
    }

    private Producto porReferencia(String ref) {
        for (Producto p : datos.productos) if (!ref.isEmpty() && esReferencia(p, ref)) return p;
        return null;
    }

    private static int tarifa(Map<String, String> f, Cliente c) {
        Integer t = entero(campo(f, "tipo_precio"));
        return t != null && t >= 1 && t <= 5 ? t : c.tarifa;
    }

    private static long neto(long precio, Cliente c) {
        return Math.round(precio * (100 - c.descuento) / 100.0);
    }

    /** Shipping: none when picked up (sin_portes=S) or from 300 EUR net; 15 EUR to the islands, else 6.50 EUR. */
    private static long portes(Map<String, String> f, Cliente c, Iterable<Linea> lineas, int tarifa) {
        if ("S".equals(campo(f, "sin_portes"))) return 0;
        long neto = 0;
        for (Linea l : lineas) neto += neto(l.producto.precios[tarifa - 1], c) * l.cantidad;
        if (neto >= 30000) return 0;
        Integer provincia = entero(campo(f, "provincia"));
        if (provincia == null) provincia = c.provincia;
        return provincia != null && List.of(7, 35, 38, 51, 52).contains(provincia) ? 1500 : 650;
    }

    /** subtotal, descuento, portes, total, iva, total_pedido, in cents. */
    private static long[] totales(Iterable<Linea> lineas, Cliente c, int tarifa, long portes) {
        long bruto = 0, neto = 0;
        for (Linea l : lineas) {
            long precio = l.producto.precios[tarifa - 1];
            bruto += precio * l.cantidad;
            neto += neto(precio, c) * l.cantidad;
        }
        long total = neto + portes, iva = Math.round(total * 0.21);
        return new long[]{bruto, bruto - neto, portes, total, iva, total + iva};
    }

    /** Cents as text: "0" for zero, else two decimals with a point. */
    private static String dinero(long centimos) {
        return centimos == 0 ? "0" : String.format(Locale.ROOT, "%.2f", centimos / 100.0);
    }

    private static Map<String, Object> obj(Object... claveValor) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < claveValor.length; i += 2) o.put((String) claveValor[i], claveValor[i + 1]);
        return o;
    }

    /** A JSON array, or an empty body for no rows (the app shows its "none" panel for that). */
    private static String lista(List<Object> filas) {
        return filas.isEmpty() ? "" : json(filas);
    }

    private static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof List) {
            for (Object e : (List<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
