// Stand-in for a Tapjoy SDK data type (obfuscated name) passed to n_2.o; the app reads nothing of it.
package com.tapjoy;

public class k_2 {
}
