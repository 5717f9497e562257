// Stand-in for the sonde: a small simulated water-quality device that speaks the device's line
// protocol over Robolectric's Bluetooth socket pipes. Every reply is
// computed from its own state: parameters and readings, clock, logging, files, pressure,
// circulator and calibration.
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

public class Sonde {

    /** One measured parameter. A test may clear {@code calibratable} at any time. */
    public static class Param {
        public final String name, unit, description;
        public volatile boolean calibratable;
        /** "VAL" (a value is typed) or "BP" (needs the pressure; OK sends an empty line). */
        public final String entry;
        public final double low, high, centre, swing;
        double drift;

        Param(String name, String unit, String description, String entry,
              double low, double high, double centre, double swing) {
            this.name = name; this.unit = unit; this.description = description;
            this.calibratable = entry != null; this.entry = entry;
            this.low = low; this.high = high; this.centre = centre; this.swing = swing;
        }
    }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    // identity
    public String model = "Eureka sonde", version = "V6.10", serial = "AB12345";

    // parameters, in their fixed order, and the selection (header order)
    public final Map<String, Param> params = new LinkedHashMap<>();
    public final List<String> selected = Collections.synchronizedList(new ArrayList<>());

    // settings
    public volatile boolean gui, logEcho = true, circulator, circulatorFitted = true;
    public volatile boolean logging;
    public volatile String logFile = "LOG1.CSV";
    public volatile int logInterval = 5;
    public volatile boolean logSeconds;
    public volatile int bp = 760;
    /** How many times the settings were saved with wconfig. */
    public volatile int saved;

    // files on the device
    public final Map<String, List<String>> files = Collections.synchronizedMap(new LinkedHashMap<>());

    // link behaviour for tests
    /** While true the device neither answers nor scrolls (powered down, link still up). */
    public volatile boolean silent;
    private volatile String garble;
    /** Every command line received, without the \r. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final int secondMillis;
    private final Random random = new Random();
    private LocalDateTime clockBase = LocalDateTime.now().withNano(0);
    private long clockMark = System.currentTimeMillis();

    private volatile boolean running;
    private Thread thread;
    private volatile InputStream in;
    private volatile OutputStream out;

    // streaming state (touched only by the device thread)
    private boolean scrolling;
    private int scrollEvery;
    private long nextScroll, nextCalData, nextLog;
    private Param calibrating;

    public Sonde(int secondMillis) {
        this.secondMillis = secondMillis;
        add(new Param("Temp", "Deg_C", "Temperature", null, 0, 0, 20.5, 0.4));
        add(new Param("pH", "units", "pH", "VAL", 0, 14, 7.2, 0.1));
        add(new Param("SpCond", "uS_cm", "Specific conductance", "VAL", 0, 100000, 450, 12));
        add(new Param("DO", "mg_l", "Dissolved oxygen", "BP", 0, 0, 8.4, 0.2));
        add(new Param("Depth", "m", "Depth", null, 0, 0, 1.5, 0.05));
        selected.addAll(List.of("Temp", "pH", "DO"));
        // two earlier log files: rows every 5 minutes, two hours and one hour ago
        for (int k = 1; k <= 2; k++) {
            List<String> rows = newFile();
            for (int i = 0; i < 4; i++) rows.add(row(now().minusHours(3 - k).plusMinutes(5L * i)));
            files.put("LOG" + k + ".CSV", rows);
        }
    }

    private void add(Param p) { params.put(p.name, p); }

    public Param param(String name) { return params.get(name); }

    // ---- clock and readings ----

    /** Device milliseconds elapsed since the clock was last set. */
    private long deviceMillis() { return (System.currentTimeMillis() - clockMark) * 1000 / secondMillis; }

    public synchronized LocalDateTime now() { return clockBase.plusNanos(deviceMillis() * 1_000_000); }

    private synchronized void setClock(LocalDateTime t) { clockBase = t; clockMark = System.currentTimeMillis(); }

    /** The live reading: a slow sine around the parameter's centre plus a small random walk. */
    public synchronized double reading(String name) {
        Param p = params.get(name);
        p.drift = Math.max(-p.swing, Math.min(p.swing, p.drift + (random.nextDouble() - 0.5) * p.swing / 10));
        double t = deviceMillis() / 1000.0;
        return p.centre + p.swing * Math.sin(t / 60 + p.name.length()) + p.drift;
    }

    /** The barometer's own reading in mmHg, not the stored value. */
    public int barometer() { return 748 + (int) Math.round(Math.sin(deviceMillis() / 600000.0) * 2); }

    private static String fmt(double v) { return String.format(Locale.US, "%.2f", v); }

    public String header() {
        StringBuilder b = new StringBuilder("Date,Time");
        for (String n : new ArrayList<>(selected)) b.append(',').append(n).append('_').append(params.get(n).unit);
        return b.toString();
    }

    private String row(LocalDateTime t) {
        StringBuilder b = new StringBuilder(t.format(DATE) + "," + t.format(TIME));
        for (String n : new ArrayList<>(selected)) b.append(',').append(fmt(reading(n)));
        return b.toString();
    }

    private String dataLine() {
        LocalDateTime t = now();
        StringBuilder b = new StringBuilder("#DATA: " + t.format(DATE) + "," + t.format(TIME) + "," + (circulator ? 1 : 0));
        for (String n : new ArrayList<>(selected)) b.append(',').append(fmt(reading(n)));
        return b.toString();
    }

    // ---- link ----

    /** Answers on a new connection's socket from now on; the device's own state carries over. */
    public synchronized void attach(BluetoothSocket socket) {
        out = shadowOf(socket).getInputStreamFeeder();
        in = shadowOf(socket).getOutputStreamSink();
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "sonde");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            try { thread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private void loop() {
        StringBuilder line = new StringBuilder();
        InputStream link = null;
        while (running) {
            try {
                if (link != in) { link = in; line.setLength(0); }
                int n = link.available();
                if (n > 0) {
                    byte[] buf = new byte[n];
                    int got = link.read(buf);
                    for (int i = 0; i < got; i++) {
                        char c = (char) (buf[i] & 0xff);
                        if (c == '\r') { command(line.toString()); line.setLength(0); }
                        else if (c != '\n') line.append(c);
                    }
                } else {
                    tick();
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // the app closed its end or its thread died; keep the device alive
                linkLost();
                try { Thread.sleep(20); } catch (InterruptedException ie) { return; }
            }
        }
    }

    private void linkLost() { scrolling = false; calibrating = null; }

    /** Sends reply lines, each ending \r\n, and then the prompt if asked. */
    private void send(boolean prompt, String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append(l).append("\r\n");
        if (prompt) b.append('>');
        try {
            out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            linkLost();
        }
    }

    /** What the device does by itself as time passes: scrolling, calibration data, logging. */
    private void tick() {
        if (silent) return;
        long t = deviceMillis();
        if (scrolling && t >= nextScroll) {
            nextScroll = t + scrollEvery * 1000L;
            send(false, dataLine());
        }
        if (calibrating != null && t >= nextCalData) {
            nextCalData = t + 1000;
            LocalDateTime d = now();
            send(false, "#DATA: " + d.format(DATE) + "," + d.format(TIME) + "," + (circulator ? 1 : 0) + ","
                    + fmt(reading(calibrating.name)));
        }
        if (logging && t >= nextLog) {
            nextLog = t + logInterval * (logSeconds ? 1000L : 60000L);
            logFileLines().add(row(now()));
        }
    }

    private List<String> newFile() { return Collections.synchronizedList(new ArrayList<>(List.of(header()))); }

    private List<String> logFileLines() { return files.computeIfAbsent(logFile, k -> newFile()); }

    // ---- commands ----

    private void command(String raw) {
        String cmd = raw.trim();
        received.add(cmd);
        if (silent) return;
        if (cmd.equals(garble)) {
            garble = null;
            send(true, "?!", "?!"); // the noise split the line in two: two fragments not understood
            return;
        }
        if (calibrating != null) { calAnswer(cmd); return; }
        String[] w = cmd.isEmpty() ? new String[0] : cmd.split("\\s+");
        String verb = w.length == 0 ? "" : w[0];
        switch (verb) {
            case "": case "exit": send(true); break;
            case "scr": scr(w); break;
            case "gui":
                if (w.length == 2 && (w[1].equals("-on") || w[1].equals("-off"))) {
                    gui = w[1].equals("-on");
                    send(true, "GUI mode " + (gui ? "on" : "off"));
                } else send(true, "?!");
                break;
            case "hdr": send(true, model + ", " + version + ", " + serial, header()); break;
            case "p": p(w); break;
            case "log": log(w); break;
            case "date": case "time": clock(verb, w); break;
            case "DIR": dir(); break;
            case "gf": gf(w); break;
            case "delete":
                if (w.length == 2) send(true, w[1] + (files.remove(w[1]) != null ? " successfully deleted" : " not found"));
                else send(true, "?!");
                break;
            case "wipe": {
                int count = 0;
                synchronized (files) {
                    for (String f : new ArrayList<>(files.keySet()))
                        if (!f.equals("CAL.LOG")) { files.remove(f); count++; }
                }
                send(true, "Wiped " + count + " files");
                break;
            }
            case "wconfig": saved++; send(true, "OK"); break;
            case "bp": bpCommand(w); break;
            case "circ":
                if (w.length == 2 && (w[1].equals("-on") || w[1].equals("-off"))) {
                    if (!circulatorFitted) send(true, "ERR not fitted");
                    else { circulator = w[1].equals("-on"); send(true, "OK"); }
                } else send(true, "?!");
                break;
            case "cal": calStart(w); break;
            default: send(true, "?!");
        }
    }

    /** The next time this command is received it is taken as line noise: answered with ?! twice and not executed. */
    public void garbleNext(String command) { garble = command; }

    private void scr(String[] w) {
        if (w.length == 2 && w[1].equals("-off")) {
            scrolling = false;
            send(true, "Scroll off");
        } else if (w.length == 4 && w[1].equals("-on") && w[2].equals("-t") && w[3].matches("\\d+") && Integer.parseInt(w[3]) > 0) {
            scrollEvery = Integer.parseInt(w[3]);
            nextScroll = deviceMillis() + scrollEvery * 1000L;
            scrolling = true;
            send(true);
        } else send(true, "?!");
    }

    private void p(String[] w) {
        if (w.length == 1) {
            send(true, new ArrayList<>(selected).toArray(new String[0]));
        } else if (w.length == 2 && w[1].equals("-l")) {
            List<String> lines = new ArrayList<>();
            for (Param q : params.values())
                lines.add(q.name + "," + q.unit + "," + q.description + "," + (q.calibratable ? "C" : "-"));
            send(true, lines.toArray(new String[0]));
        } else if (w.length == 2 && w[1].equals("-delall")) {
            selected.clear();
            send(true, "OK");
        } else if (w.length == 3 && w[1].equals("-a")) {
            if (!params.containsKey(w[2])) send(true, "#ERROR: unknown parameter " + w[2]);
            else {
                if (!selected.contains(w[2])) selected.add(w[2]);
                send(true, "OK");
            }
        } else send(true, "?!");
    }

    private String logStatus() {
        return "logging " + (logging ? "on" : "off") + ", file: \"" + logFile + "\", interval: " + logInterval
                + (logSeconds ? " sec" : " min");
    }

    private void log(String[] w) {
        if (w.length == 2 && w[1].equals("-echooff")) {
            logEcho = false;
            send(true, "Log echo off");
            return;
        }
        // check every option first, so a malformed command changes nothing
        String file = logFile;
        int interval = logInterval;
        boolean seconds = logSeconds, on = logging;
        for (int i = 1; i < w.length; i++) {
            switch (w[i]) {
                case "-on": on = true; break;
                case "-off": on = false; break;
                case "-min": seconds = false; break;
                case "-sec": seconds = true; break;
                case "-f":
                    if (++i >= w.length || !w[i].matches("[A-Za-z0-9_]{1,8}(\\.[A-Za-z0-9]{1,3})?")) { send(true, "#ERROR: bad log file name"); return; }
                    file = w[i];
                    break;
                case "-t":
                    if (++i >= w.length || !w[i].matches("\\d{1,4}") || Integer.parseInt(w[i]) == 0) { send(true, "#ERROR: bad log interval"); return; }
                    interval = Integer.parseInt(w[i]);
                    break;
                default: send(true, "#ERROR: bad log option " + w[i]); return;
            }
        }
        boolean restart = on && (!logging || !file.equals(logFile) || interval != logInterval || seconds != logSeconds);
        logFile = file; logInterval = interval; logSeconds = seconds; logging = on;
        if (restart) {
            logFileLines();
            nextLog = deviceMillis() + interval * (seconds ? 1000L : 60000L);
        }
        send(true, logStatus());
    }

    private void clock(String verb, String[] w) {
        boolean date = verb.equals("date");
        if (w.length == 2) {
            try {
                LocalDateTime t = now();
                setClock(date ? LocalDate.parse(w[1], DATE).atTime(t.toLocalTime())
                              : t.toLocalDate().atTime(LocalTime.parse(w[1], TIME)));
            } catch (DateTimeParseException e) {
                send(true, "#ERROR: bad " + verb);
                return;
            }
        } else if (w.length != 1) {
            send(true, "#ERROR: bad " + verb);
            return;
        }
        send(true, verb + "=" + now().format(date ? DATE : TIME));
    }

    private void dir() {
        List<String> lines = new ArrayList<>();
        synchronized (files) {
            for (Map.Entry<String, List<String>> f : files.entrySet()) {
                int size = 0;
                for (String l : new ArrayList<>(f.getValue())) size += l.length() + 2;
                lines.add(f.getKey() + ", " + size);
            }
        }
        lines.add("*");
        send(true, lines.toArray(new String[0]));
    }

    private void gf(String[] w) {
        List<String> f = w.length == 2 ? files.get(w[1]) : null;
        if (f == null) { send(true, "#ERROR: no file " + (w.length > 1 ? w[1] : "")); return; }
        List<String> lines = new ArrayList<>(f);
        lines.add("*");
        send(true, lines.toArray(new String[0]));
    }

    private void bpCommand(String[] w) {
        if (w.length == 1) send(true, "bp=" + bp);
        else if (w.length == 2 && w[1].equals("bp")) send(true, "bp=" + barometer());
        else if (w.length == 2) {
            try {
                double v = Double.parseDouble(w[1]);
                if (v <= 0) throw new NumberFormatException();
                bp = (int) Math.round(v);
                send(true, "bp=" + bp);
            } catch (NumberFormatException e) {
                send(true, "#ERROR: bad pressure " + w[1]);
            }
        } else send(true, "?!");
    }

    // ---- calibration ----

    private void calStart(String[] w) {
        Param q = w.length == 2 ? params.get(w[1]) : null;
        String name = w.length > 1 ? w[1] : "";
        if (q == null || !q.calibratable) { send(true, "#ERROR: " + name + " cannot be calibrated"); return; }
        scrolling = false;
        String text2 = q.entry.equals("VAL")
                ? "Enter the standard's value (" + fmt(q.low) + " to " + fmt(q.high) + " " + q.unit + ")"
                : "Pressure is " + bp + " mmHg; check it with BP, then OK";
        calibrating = q;
        nextCalData = deviceMillis() + 1000;
        send(false, "#TEXT1: Calibrate " + q.description, "#TEXT2: " + text2,
                "#OPTION: " + q.entry + (q.entry.equals("VAL") ? " Help3" : " Help5") + " OK Cancel");
    }

    private void calAnswer(String answer) {
        Param q = calibrating;
        calibrating = null;
        String value = fmt(reading(q.name));
        String result;
        if (answer.equals("Cancel")) result = "Failed: cancelled";
        else if (answer.equals("exit")) result = "Failed: exit";
        else if (!q.entry.equals("VAL")) result = "Done";
        else {
            try {
                double v = Double.parseDouble(answer);
                value = answer;
                result = v >= q.low && v <= q.high ? "Done" : "Failed: value out of range";
            } catch (NumberFormatException e) {
                result = "Failed: not a number";
            }
        }
        LocalDateTime t = now();
        files.computeIfAbsent("CAL.LOG", k -> Collections.synchronizedList(new ArrayList<>(List.of("Date,Time,Param,Value,Result"))))
                .add(t.format(DATE) + "," + t.format(TIME) + "," + q.name + "," + value + ","
                        + (result.equals("Done") ? "Done" : "Failed"));
        send(true, "Cal " + q.name + " " + result);
    }
}
