/*
 * Builds JSON request bodies for a fixed set of server commands and hands each one to a new
 * TeamWorkExecutor. The executor shows a progress message from the given string resource, sends
 * the command code plus the JSON, and reports back to the caller's listener. Each call creates a
 * fresh executor, so no request state is shared between calls; the Context given at construction
 * goes to every executor. The commands used are "1" to "6", and only the "3" request overrides the
 * executor's default timeout.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.text.TextUtils;

import by.brivenor.Utils;
import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;

import com.google.gson.JsonObject;

public class TeamWork {

    private Context mContext;

    public String errorString = "";


    public TeamWork(Context context) {
        this.mContext = context;
    }

    /**
     * Sends command "2" with no body, because the null json makes the executor send only the
     * command code.
     */
    public void getDocumentList(TeamWorkExecutor.OnTeamWorkListener onTeamWorkListener) {
        // 2
        String json = null;
        TeamWorkExecutor call = new TeamWorkExecutor(this.mContext, "2", json, R.string.get_document_list_from_server);
        call.execute(onTeamWorkListener);


    }

    /**
     * Sends command "1" with the document header: the uuid as id, the date as ISO 8601, and
     * analytic slots 1 to 3, each sent as the idAna of the entity in that slot or as null when the
     * slot is empty.
     */
    public void createDocument(DocumentEntity document, TeamWorkExecutor.OnTeamWorkListener onTeamWorkListener) {
        //  1
        String commandType = "1";

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", document.uuid);
        jsonObject.addProperty("date", DateExtentions.toString(document.date, DateExtentions.FORMAT_ISO_8601));
        jsonObject.addProperty("number", document.number);
        jsonObject.addProperty("vop", document.idVop);
        jsonObject.addProperty("ana1", document.ana[1] == null ? null : document.ana[1].idAna);
        jsonObject.addProperty("ana2", document.ana[2] == null ? null : document.ana[2].idAna);
        jsonObject.addProperty("ana3", document.ana[3] == null ? null : document.ana[3].idAna);
        jsonObject.addProperty("comment", document.comment);
        jsonObject.addProperty("numberOrders", document.numberOrders);

        String json = jsonObject.toString();

        TeamWorkExecutor call = new TeamWorkExecutor(this.mContext, commandType, json, R.string.create_document_on_server);
        call.execute(onTeamWorkListener);

    }

    /**
     * Sends command "5", whose body holds only the document uuid under "idDocument".
     */
    public void getDocument(DocumentEntity document, TeamWorkExecutor.OnTeamWorkListener onTeamWorkListener) {
        // 5
        String commandType = "5";

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("idDocument", document.uuid);

        String json = jsonObject.toString();

        TeamWorkExecutor call = new TeamWorkExecutor(this.mContext, commandType, json, R.string.get_document_data);
        call.execute(onTeamWorkListener);
    }

    public void closeDocument(DocumentEntity document, TeamWorkExecutor.OnTeamWorkListener onTeamWorkListener) {
        // 3
        String commandType = "3";

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("idDocument", document.uuid);

        String json = jsonObject.toString();

        // The extra argument raises the wait to 60 * 1000 = 60000 ms, double the executor's 30000
        // ms default.
        TeamWorkExecutor call = new TeamWorkExecutor(this.mContext, commandType, json, R.string.close_document_on_server, 60 * 1000);
        call.execute(onTeamWorkListener);
    }

    /**
     * Sends one document line, using command "6" when update is true and "4" otherwise. The parent
     * document's uuid goes under "idDocument", next to the line's own id.
     */
    public void createDocumentItem(DocumentDetailEntity documentDetail, OrderDetailEntity orderDetailEntity, boolean update, TeamWorkExecutor.OnTeamWorkListener onTeamWorkListener) {
        String commandType;
        if (update) {
            // 6
            commandType = "6";
        } else {
            // 4
            commandType = "4";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("idDocument", documentDetail.documentEntity().uuid);
        jsonObject.addProperty("id", documentDetail.id);
        jsonObject.addProperty("barcode", documentDetail.barcode);
        jsonObject.addProperty("quantity", documentDetail.quantity);
        jsonObject.addProperty("extraQuantity", documentDetail.extraQuantity);
        jsonObject.addProperty("price", documentDetail.price);
        // Line dates use year-month-day format, unlike the full ISO 8601 timestamp of the header,
        // and a null date is sent as null.
        jsonObject.addProperty("date1", documentDetail.date1 != null ? DateExtentions.toString(documentDetail.date1, DateExtentions.FORMAT_YYYY_MM_DD) : null);
        jsonObject.addProperty("date2", documentDetail.date2 != null ? DateExtentions.toString(documentDetail.date2, DateExtentions.FORMAT_YYYY_MM_DD) : null);
        // Empty or null text is replaced with null, so none of these fields is sent as an empty
        // string; field, like ana in the header, is read at indices 1 to 3.
        jsonObject.addProperty("field1", TextUtils.isEmpty(documentDetail.field[1]) ? null : documentDetail.field[1]);
        jsonObject.addProperty("field2", TextUtils.isEmpty(documentDetail.field[2]) ? null : documentDetail.field[2]);
        jsonObject.addProperty("field3", TextUtils.isEmpty(documentDetail.field[3]) ? null : documentDetail.field[3]);
        jsonObject.addProperty("ana1", TextUtils.isEmpty(documentDetail.idAna1) ? null : documentDetail.idAna1);
        jsonObject.addProperty("ana2", TextUtils.isEmpty(documentDetail.idAna2) ? null : documentDetail.idAna2);
        jsonObject.addProperty("comment", TextUtils.isEmpty(documentDetail.comment) ? null : documentDetail.comment);
        jsonObject.addProperty("lots", (String) null);
        // quantityMax comes from the linked order line and is null when no order line is given, so
        // callers may pass null for orderDetailEntity.
        jsonObject.addProperty("quantityMax", orderDetailEntity != null ? orderDetailEntity.quantityMax : null);
        // The image is attached as the string that Utils.encodeImageFileToString returns for the
        // line's image value.
        jsonObject.addProperty("image", Utils.encodeImageFileToString(documentDetail.image));

        String json = jsonObject.toString();

        TeamWorkExecutor call = new TeamWorkExecutor(this.mContext, commandType, json, R.string.send_data_to_server);
        call.execute(onTeamWorkListener);
    }

}
