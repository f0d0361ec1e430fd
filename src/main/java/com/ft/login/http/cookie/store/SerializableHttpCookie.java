/*
 * Serializable wrapper around an OkHttp Cookie. Both cookie fields are transient, so default
 * serialization writes neither. writeObject writes the cookie's attributes one by one, and
 * readObject rebuilds a new Cookie from them into clientCookie. getCookie returns the rebuilt
 * cookie after deserialization and the wrapped one otherwise.
 */
package com.ft.login.http.cookie.store;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * 序列化Cookie 过程
 * 1. 拿到Cookie对象
 * 2. 序列化Cookie对象
 * 3. 反序列化为Cookie对象
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * A fixed UID keeps previously serialized cookies readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    /**
     * After deserialization this final transient field is null, which is why getCookie prefers
     * clientCookie.
     */
    private final transient Cookie cookie;
    private transient Cookie clientCookie;

    public SerializableHttpCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }

        return bestCookie;
    }

    /**
     * The order of these writes is the stored format, and readObject must read in exactly the same
     * order. Reordering makes existing stored cookies unreadable.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        boolean persistent = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder()
                .name(name)
                .value(value)
                .expiresAt(expiresAt);
        // Cookie.Builder has no host-only setter, so the host-only flag is restored by choosing
        // hostOnlyDomain over domain.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);
        // secure() and httpOnly() only turn flags on, so a false value leaves the builder
        // unchanged.
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;
        clientCookie = builder.build();
    }

}
