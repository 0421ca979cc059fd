/*
 * Declares an empty package-private interface with no methods for the banner package.
 */
package jp.co.privonia.gnadsdk.banner;

interface GNAdPagerListener {
}
