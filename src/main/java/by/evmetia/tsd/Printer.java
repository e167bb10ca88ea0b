package by.evmetia.tsd;

import android.content.Context;

import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.obmen.LoggedUser;

import org.apache.commons.lang3.StringUtils;

/**
 * Базовый класс принтера
 */
public abstract class Printer {
    public Context context;

    /**
     * @param context Контекст приложения
     */
    public Printer(Context context) {
        this.context = context;
    }

    /**
     * @param tickets Содержимое печати
     * @param  onPrintListener Слушатель события
     */
    public abstract void print(String tickets, OnPrintListener onPrintListener);

    public abstract void closeConnection();
    public abstract void printSku(String sku, GoodsEntity goods, int tickets);

    /**
     * @param codeData     Объект изображения
     * @param goodsEntity Данные товара
     * @param labelQuantity   Количество ценников
     * @return объект ценника
     */
    public String skuTicket(String codeData, GoodsEntity goodsEntity, int labelQuantity){
        // Default template is empty; subclasses override this to fill a template.
        return "";
    };
    /**
     * Печатает букет
     *
     * @param ticket         Объект изображения
     * @param id             Идентификатор букета
     * @param onPrintListener Слушатель печати
     */
    public void printFlowerBouquet(String ticket, Long id, OnPrintListener onPrintListener) {
        DocumentDao dao = new DocumentDao();
        // getEntityById_2 joins the lines' sum: the plain row has no amount, so the price was 0.
        DocumentEntity document = dao.getEntityById_2(id);
        // "%.2f" uses the default locale, so the separator may be ',' or '.'. Trailing zeros and
        // then the separator are stripped: 12.50 gives "12.5" and 12.00 gives "12".
        String price = String.format("%.2f", document.amount);
        price = StringUtils.stripEnd(price, "0");
        price = StringUtils.stripEnd(price, ",");
        price = StringUtils.stripEnd(price, ".");
        // The barcode is printed from the document number as well. The values are put in literally
        // (replace, not replaceAll), so a '$' or '\' in a name is printed as it is.
        String newTicket = ticket.replace("@name@", document.comment)
                .replace("@number@", document.number)
                .replace("@barcode@", document.number)
        ;
        LoggedUser loggedUser = Preferences.online.lastLoggedUser;
        // Stock stays empty when there is no logged-in user or the user has no stock.
        String value = "";
        if (loggedUser != null){
            SimpleEntity stockEntity = loggedUser.stock;
            if (stockEntity != null){
                value=stockEntity.value;
            }
        }
        newTicket = newTicket.replace("@stock@", value)
                .replace("@price@", price)
                .replace("@priceRub@", price);
        // The wrapper lets a null onPrintListener be passed.
        print(newTicket, (isError, error) -> {
            if (onPrintListener!=null)
                onPrintListener.onComplete(isError,error);
        });
    }

    /**
     * Слушатель событий печати
     *
     */
    public interface OnPrintListener {
        /**
         * @param isError Признак ошибки
         * @param error Сообщение об ошибке
         */
        void onComplete(boolean isError, String error);
    }
}
