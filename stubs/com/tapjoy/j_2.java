// Stand-in for a Tapjoy SDK listener (obfuscated name) that the app creates with nothing overridden.
package com.tapjoy;

public interface j_2 {
}
