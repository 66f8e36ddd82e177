/*
 * Declares an empty final class with no fields or methods.
 */
package id.biz.satset.pricing;

public final class Pricing184Backport1 {}
