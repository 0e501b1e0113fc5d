// Stand-in for PersistentCookieJar's SerializableCookie: writes a Cookie's fields to a Base64
// string and reads them back.
package com.franmontiel.persistentcookiejar.persistence;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import okhttp3.Cookie;

/**
 * The string format here is Base64 of the cookie's fields written with DataOutputStream, unlike
 * PersistentCookieJar's own class, which hex-encodes a Java-serialized object, so cookies saved by
 * one cannot be read back by the other.
 */
public class SerializableCookie {
    public String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(cookie.name());
            out.writeUTF(cookie.value());
            out.writeBoolean(cookie.persistent());
            out.writeLong(cookie.expiresAt());
            out.writeUTF(cookie.domain());
            out.writeUTF(cookie.path());
            out.writeBoolean(cookie.secure());
            out.writeBoolean(cookie.httpOnly());
            out.writeBoolean(cookie.hostOnly());
        } catch (IOException e) {
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** Returns null when the string is not an encoded cookie. */
    public Cookie decode(String encodedCookie) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(encodedCookie, Base64.NO_WRAP)))) {
            Cookie.Builder builder = new Cookie.Builder().name(in.readUTF()).value(in.readUTF());
            boolean persistent = in.readBoolean();
            long expiresAt = in.readLong();
            if (persistent) {
                builder.expiresAt(expiresAt);
            }
            String domain = in.readUTF();
            builder.path(in.readUTF());
            if (in.readBoolean()) {
                builder.secure();
            }
            if (in.readBoolean()) {
                builder.httpOnly();
            }
            if (in.readBoolean()) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            return builder.build();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
