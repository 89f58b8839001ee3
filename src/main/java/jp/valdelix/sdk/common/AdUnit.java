package jp.valdelix.sdk.common;

/**
 * The ad request an AdEventListener call is about.
 */
public interface AdUnit {
}
