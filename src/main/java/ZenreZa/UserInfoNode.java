/*
 * A cloneable engine entry; clone makes a shallow, field-by-field copy through Object.clone.
 */
package ZenreZa;

/** The engine's entry behind teltetix.XMPPUserInfo; XMPPUserInfoMap keeps these and copies them with clone(). */
public class UserInfoNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
