package cz.talriria.bor3.store;

/**
 * Implementacia Requestov pre SamsungApp store
 */
public interface ISamsungRequest extends IStoreRequest
{
    /**
     * Inicializacia obchodu
     */
    boolean requestInit( int mcode );
    /**
     * get product list
     */
    boolean requestItemInformationList( int request, int startNum, int endNum );
    /**
     * Buy the product
     */
    boolean requestPurchaseItem( int request, String itemId );
    /**
     * get product already bought
     */
    boolean requestPurchasedItemInformationList( int request, int startNum, int endNum);
}
