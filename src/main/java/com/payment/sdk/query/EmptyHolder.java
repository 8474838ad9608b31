/*
 * Declares an empty package-private class with no members.
 */
package com.payment.sdk.query;

class EmptyHolder {
}
