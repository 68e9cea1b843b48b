// Stand-in for the Tapjoy SDK's TJActionRequest; the app creates empty ones.
package com.tapjoy;

public interface TJActionRequest {
}
