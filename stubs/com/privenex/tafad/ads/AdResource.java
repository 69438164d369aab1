/*
 * Stand-in for the maker's ads library (tafad): an ad service is not rebuilt here, and this
 * stand-in never serves an ad, so no AdResource is ever made.
 */
package com.privenex.tafad.ads;

public class AdResource {
}
