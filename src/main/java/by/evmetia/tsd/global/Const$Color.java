package by.evmetia.tsd.global;

import android.graphics.Color;

public final class Const$Color {

    @SuppressWarnings("all")
    public final static int intLOT_STATUS_RED = Color.parseColor("#F08080"); //Светло-красный цвет
    @SuppressWarnings("all")
    public final static int intLOT_STATUS0 = Color.parseColor("#2E8B57");    //Темно-зеленый цвет
    @SuppressWarnings("all")
    public final static int intLOT_STATUS1 = Color.parseColor("#B00020");    //Темно-малиновый цвет
    @SuppressWarnings("all")
    public final static int intLOT_STATUS2 = Color.parseColor("#FF8C00");    //Темно-оранжевый цвет
    @SuppressWarnings("all")
    public final static int intLOT_GREEN = Color.parseColor("#C9FFBF");      //Цвет LotGreen
    @SuppressWarnings("all")
    public final static int intRED = Color.parseColor("#CC0000");            //Цвет RED
    @SuppressWarnings("all")
    public final static int intGREEN = Color.parseColor("#0bda51");          // GREEN
    @SuppressWarnings("all")
    public final static int intORANGE = Color.parseColor("#FFC000");         // ORANGE
    @SuppressWarnings("all")
    public final static int intACCENT = Color.parseColor("#FF4081");         // Цвет ACCENT
    @SuppressWarnings("all")
    public final static int intWHITE = Color.parseColor("#FFFFFF");          // Цвет WHITE
    @SuppressWarnings("all")
    public final static int intNAVY = Color.parseColor("#303F9F");           // Цвет Navy

    private Const$Color() {
    }

    public static final Const$Color INSTANCE = new Const$Color();
}
