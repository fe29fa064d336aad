/*
 * Holder for a user id, code and key set by the constructor, with enabled and active flags that
 * start false.
 */
package app.chat.emoticon;

public class AuthData {
    public String userId = "NullID";
    public String code = "NullCode";
    public String key = "NullKey";
    public boolean enabled = false;
    public boolean active = false;

    public AuthData(String userId, String code, String key){
        this.userId = userId;
        this.code = code;
        this.key = key;
    }
}
