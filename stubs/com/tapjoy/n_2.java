// Stand-in for the Tapjoy SDK's placement listener (TJPlacementListener, obfuscated names).
package com.tapjoy;

public interface n_2 {
    /** content dismissed */
    void j(TJPlacement placement);

    /** content shown */
    void F(TJPlacement placement);

    /** content ready */
    void d(TJPlacement placement);

    /** reward request */
    void u(TJPlacement placement, TJActionRequest request, String id, int amount);

    /** purchase request */
    void A(TJPlacement placement, TJActionRequest request, String id);

    void r(TJPlacement placement);

    void o(TJPlacement placement, k_2 data);

    void f(String message);

    void g();
}
