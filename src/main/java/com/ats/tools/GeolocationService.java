package com.ats.tools;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.NamedRecord;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Location;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe GeoIP2 database lookup with caching.
 *
 *
 * Features:
 * - Singleton pattern (loads database once)
 * - Thread-safe caching (ConcurrentHashMap)
 * - IPv4 and IPv6 support
 */
public final class GeolocationService {

    private static volatile GeolocationService instance;
    private static final String DATABASE_PATH = "/GeoLite2-City.mmdb";
    private final DatabaseReader reader;
    private final ConcurrentHashMap<String, Optional<GeolocationInfo>> cache = new ConcurrentHashMap<>();

    /**
     * Simple record to hold geolocation information.
     */
    public record GeolocationInfo(String city, String country, String countryIsoCode, double latitude, double longitude) {

        /**
         * Joins only the names that are present, so the result can be an empty string. The ISO
         * code and coordinates are left out.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (city != null) {
                sb.append(city);
            }
            if (country != null) {
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                sb.append(country);
            }
            return sb.toString();
        }

    }

    private static final Optional<GeolocationInfo> EMPTY_RESULT = Optional.empty();

    // singleton initialization
    private GeolocationService() throws IOException {
        // The database is read from the classpath, not the file system, so it must be packaged at
        // the root of the resources.
        InputStream database = getClass().getResourceAsStream(DATABASE_PATH);
        if (database == null) {
            throw new IOException("GeoIP database not found: " + DATABASE_PATH);
        }
        this.reader = new DatabaseReader.Builder(database).build();
    }

    public static GeolocationService getInstance() throws IOException {
        // Double-checked locking relies on the field being volatile, so other threads never see a
        // half-built instance. If the constructor throws, the field stays null and the next call
        // tries again.
        if (instance == null) {
            synchronized (GeolocationService.class) {
                if (instance == null) {
                    instance = new GeolocationService();
                }
            }
        }
        return instance;
    }

    /**
     * Gets geolocation for any IP address string (IPv4 or IPv6).
     *
     * @param ipAddress IP address as string (e.g., "127.0.0.1", "2001:db8::1")
     * @return Geolocation info if found, empty otherwise
     */
    public Optional<GeolocationInfo> getLocation(String ipAddress) {
        // Failed and unknown lookups are cached as empty too, so each distinct string costs at
        // most one database query until the cache is cleared. The cache has no size limit, and a
        // null key throws NullPointerException.
        return cache.computeIfAbsent(ipAddress, this::lookupLocation);
    }

    private Optional<GeolocationInfo> lookupLocation(String ipAddress) {
        try {
            InetAddress inetAddress = parseIpAddress(ipAddress);
            if (inetAddress == null) {
                return EMPTY_RESULT;
            }

            // Addresses missing from the database raise GeoIp2Exception and end up as an empty
            // result.
            CityResponse response = reader.city(inetAddress);

            return this.getGeoData(response);

        } catch (GeoIp2Exception | IOException e) {
            return EMPTY_RESULT;
        }
    }

    private Optional<GeolocationInfo> getGeoData(CityResponse response){
        // Try city first, fall back to subdivision (state/region)
        String city = Optional.ofNullable(response.city()).map(NamedRecord::name).filter(
                        cityName -> !cityName.isEmpty()).orElseGet(
                                () -> Optional.ofNullable( response.subdivisions()).filter( subdivisions -> !subdivisions.isEmpty())
                                .map(subdivisions -> subdivisions.getFirst().name())
                                .filter( name -> !name.isBlank())
                                .orElse(null));

        // Uses the registered country when the located country has no name. That may itself be
        // null.
        Country countryResponse =  Optional.ofNullable(response.country())
                .filter(country -> Objects.nonNull(country.name()) && !country.name().isEmpty())
                .orElse(response.registeredCountry());

        String country = null;
        String countryIsoCode = null;
        if(Objects.nonNull(countryResponse)){
            country = countryResponse.name();
            countryIsoCode = countryResponse.isoCode();
        }

        // Get location coordinates
        Location location = response.location();
        // Missing coordinates are reported as 0,0, which cannot be told apart from a real position
        // at 0,0.
        double longitude = 0;
        double latitude = 0;
        if (Objects.nonNull(location) && Objects.nonNull(location.longitude()) && Objects.nonNull(location.latitude())) {
            longitude = location.longitude();
            latitude = location.latitude();
        }
        // Any address the database knows always gives a present result, even when every name is
        // null.
        return Optional.of(new GeolocationInfo(city, country, countryIsoCode, latitude, longitude));
    }

    /**
     * Parses any IP address string (IPv4 or IPv6) to InetAddress.
     */
    private InetAddress parseIpAddress(String ipAddress) {
        // Parsing by hand and using getByAddress avoids the host-name lookup that
        // InetAddress.getByName could do for input that is not a literal.
        try {
            // try explicit IPv6 parsing
            if (ipAddress.contains(":")) {
                // this is IPv6 - parse manually and use getByAddress
                return InetAddress.getByAddress(parseIPv6(ipAddress));
            }
            // this is IPv4 - parse manually and use getByAddress
            return InetAddress.getByAddress(parseIPv4(ipAddress));
        } catch (Exception e) {
            // invalid IP format - return null (will be treated as not found)
            return null;
        }
    }

    private byte[] parseIPv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            // The cast keeps only the low 8 bits, so a value such as 256 becomes 0 instead of
            // failing. Negative numbers are kept the same way.
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Manual IPv6 parser that doesn't trigger DNS lookups.
     * Handles standard notation and IPv4-mapped IPv6.
     */
    private byte[] parseIPv6(String ip) {
        // remove zone ID if present (e.g., %eth0)
        int zoneIndex = ip.indexOf('%');
        // A '%' at index 0 is not stripped. It reaches the hex parse and fails there.
        if (zoneIndex > 0) {
            ip = ip.substring(0, zoneIndex);
        }

        // handle IPv4-mapped IPv6 (e.g., ::ffff:192.168.1.1)
        if (ip.contains(".")) {
            // Only the text after the last colon is read as IPv4. The groups before it are not
            // checked, and the result always uses the ::ffff: prefix.
            int lastColon = ip.lastIndexOf(':');
            String ipv4Part = ip.substring(lastColon + 1);
            byte[] ipv4Bytes = parseIPv4(ipv4Part);

            // create IPv4-mapped IPv6 address
            byte[] bytes = new byte[16];
            bytes[10] = (byte) 0xff;
            bytes[11] = (byte) 0xff;
            System.arraycopy(ipv4Bytes, 0, bytes, 12, 4);
            return bytes;
        }

        // split into groups; empty groups mark the :: compression
        String[] parts = ip.split(":", -1);
        byte[] bytes = new byte[16];
        int byteIndex = 0;
        int emptyIndex = -1;

        // parse each group
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                // Only the first empty group marks the "::" position. A leading or trailing "::"
                // splits into two empty parts, and the second must not move the mark.
                if (emptyIndex < 0) {
                    emptyIndex = byteIndex;
                }
            } else {
                int value = Integer.parseInt(parts[i], 16);
                bytes[byteIndex++] = (byte) (value >> 8);
                bytes[byteIndex++] = (byte) value;
            }
        }

        // handle :: expansion
        if (emptyIndex >= 0 && byteIndex < 16) {
            int shift = 16 - byteIndex;
            // Moves the groups parsed after "::" to the end of the array, then zeroes the gap.
            // Example: "2001:db8::1" gives bytes 0-3 from "2001:db8", emptyIndex 4 and byteIndex
            // 6, so shift is 10 and the "1" group lands in bytes 14-15.
            System.arraycopy(bytes, emptyIndex, bytes, emptyIndex + shift, byteIndex - emptyIndex);
            // fill gap with zeros
            for (int i = emptyIndex; i < emptyIndex + shift; i++) {
                bytes[i] = 0;
            }
        }

        return bytes;
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Gets cache size.
     */
    public int getCacheSize() {
        return cache.size();
    }
}
