/*
 * Plain data holder for one stored password entry, filled from a row by PasswordDatabase.toEntry
 * and written back by toContentValues. Depending on which repository method produced it, password
 * holds either ciphertext or plaintext.
 */
package app.password;

public class PasswordEntry {

    /**
     * a unique string to identify the password item
     */
    public String id;
    /**
     * findByDomain matches name against URL authorities and dotted suffixes, and saveAll and
     * upsertEntry use name together with username to identify an entry.
     */
    public String name, url, username, password, note;
    /**
     * Stored as INTEGER columns; createdAt orders query results and breaks score ties in
     * findByDomain.
     */
    public long updatedAt;
    public long createdAt;

    public long getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getPassword() {
        return password;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "Pass{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", note='" + note + '\'' +
                ", updatedAt=" + updatedAt +
                ", createdAt=" + createdAt +
                '}';
    }
}
