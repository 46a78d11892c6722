/*
 * Serializable user model with an int id and username, display name and avatar strings, all 0 or
 * null until set. Being Serializable lets an intent carry it, as openUserDetail does under the
 * user key.
 */
package mam.reader.ilibrary.model.user;

import java.io.Serializable;

public class User implements Serializable {

    private int id;
    private String username;
    private String name;
    private String avatar;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
