/*
 * Wraps one UserInfoNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.UserInfoNode;

/** An element of XMPPUserInfoMap: a public face over the engine's UserInfoNode. */
public class XMPPUserInfo implements Cloneable {
  private final UserInfoNode internal;

  XMPPUserInfo(UserInfoNode internal) {
    this.internal = internal;
  }

  UserInfoNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new XMPPUserInfo((UserInfoNode) internal.clone());
  }
}
