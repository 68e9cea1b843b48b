package events;

/**
 * Actions that shown content asks for: a plain one, or one that grants an amount of currency.
 */
public interface ContentActionCallback {
    void onActionRequest(String contentType, String contentId);

    void onQuantityActionRequest(String contentType, String contentId, int quantity, String currencyName);
}
