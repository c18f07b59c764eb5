package amapsearch;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the AMap search stand-in (com.amap.api.services.*: its search server cannot be reached
 * here). It holds the POI data file pois.tsv beside this class (one place a line: id, name, type,
 * latitude, longitude, province, city, district, city code, ad code, street, number; lines
 * without coordinates are tips only), the privacy consent, and answers on the main looper as the
 * SDK does. Result codes: 1000 ok, 1901 invalid parameter, 1806 the data cannot be read.
 */
public final class LocalSearch {
    public static final int OK = 1000;
    public static final int INVALID_PARAMETER = 1901;
    public static final int UNREACHABLE = 1806;
    /** A run started outside the project folder names the file with -Damap.pois=PATH. */
    private static final String FILE = System.getProperty("amap.pois", "stubs/amapsearch/pois.tsv");
    public static volatile boolean privacyShown;
    public static volatile boolean privacyAgreed;
    private static List<Poi> sPois;

    private LocalSearch() {
    }

    public static final class Poi {
        public final String id, name, type, province, city, district, cityCode, adCode, street, number;
        public final double lat, lon;

        Poi(String[] f) {
            id = f[0]; name = f[1]; type = f[2];
            lat = f[3].isEmpty() ? Double.NaN : Double.parseDouble(f[3]);
            lon = f[4].isEmpty() ? Double.NaN : Double.parseDouble(f[4]);
            province = f[5]; city = f[6]; district = f[7]; cityCode = f[8]; adCode = f[9];
            street = f[10]; number = f[11];
        }

        public boolean hasPoint() {
            return !Double.isNaN(lat);
        }

        public String region() {
            return province + city + district;
        }

        public String formatAddress() {
            return region() + street + number;
        }

        /** Metres to the given point; infinite for a line without coordinates. */
        public double distanceTo(double latitude, double longitude) {
            return hasPoint() ? distance(lat, lon, latitude, longitude) : Double.POSITIVE_INFINITY;
        }

        /** True for an empty city, else when it names this place's city code, ad code, city or province. */
        public boolean inCity(String c) {
            return c == null || c.isEmpty() || c.equals(cityCode) || c.equals(adCode)
                    || c.equals(city) || c.equals(province) || (!city.isEmpty() && city.startsWith(c));
        }
    }

    public interface Search<T> {
        T run(List<Poi> pois);
    }

    public interface Answer<T> {
        void accept(T result, int code);
    }

    public static void checkPrivacy() throws AMapException {
        if (!privacyShown || !privacyAgreed) {
            throw new AMapException("privacy consent not given: updatePrivacyShow and updatePrivacyAgree come first");
        }
    }

    /** Runs the search on the data and posts its answer to the main looper (null and 1806 when the data cannot be read). */
    public static <T> void ask(Search<T> search, Answer<T> answer) {
        T result = null;
        int code;
        try {
            result = search.run(pois());
            code = OK;
        } catch (IOException e) {
            code = UNREACHABLE;
        }
        final T r = result;
        final int c = code;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(r, c));
    }

    /** Posts an error code without searching. */
    public static <T> void fail(int code, Answer<T> answer) {
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(null, code));
    }

    public static synchronized List<Poi> pois() throws IOException {
        if (sPois == null) {
            List<Poi> list = new ArrayList<>();
            try (BufferedReader reader = Files.newBufferedReader(new File(FILE).toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    list.add(new Poi(line.split("\t", -1)));
                }
            }
            sPois = Collections.unmodifiableList(list);
        }
        return sPois;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
