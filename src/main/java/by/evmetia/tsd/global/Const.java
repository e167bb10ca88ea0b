package by.evmetia.tsd.global;


public class Const {

    public static final class Color {

        @SuppressWarnings("all")
        public final static int intLOT_STATUS_RED = android.graphics.Color.parseColor("#F08080"); //Светло-красный цвет
        @SuppressWarnings("all")
        public final static int intLOT_STATUS0 = android.graphics.Color.parseColor("#2E8B57");    //Темно-зеленый цвет
        @SuppressWarnings("all")
        public final static int intLOT_STATUS1 = android.graphics.Color.parseColor("#B00020");    //Темно-малиновый цвет
        @SuppressWarnings("all")
        public final static int intLOT_STATUS2 = android.graphics.Color.parseColor("#FF8C00");    //Темно-оранжевый цвет
        @SuppressWarnings("all")
        public final static int intLOT_GREEN = android.graphics.Color.parseColor("#C9FFBF");      //Цвет LotGreen
        @SuppressWarnings("all")
        public final static int intRED = android.graphics.Color.parseColor("#CC0000");            //Цвет RED
        @SuppressWarnings("all")
        public final static int intGREEN = android.graphics.Color.parseColor("#0bda51");          // GREEN
        @SuppressWarnings("all")
        public final static int intORANGE = android.graphics.Color.parseColor("#FFC000");         // ORANGE
        @SuppressWarnings("all")
        public final static int intACCENT = android.graphics.Color.parseColor("#FF4081");         // Цвет ACCENT
        @SuppressWarnings("all")
        public final static int intWHITE = android.graphics.Color.parseColor("#FFFFFF");          // Цвет WHITE
        @SuppressWarnings("all")
        public final static int intNAVY = android.graphics.Color.parseColor("#303F9F");           // Цвет Navy

        private Color() {
        }

        public static final Color INSTANCE = new Color();
    }

    /**
     * Типы LotStatus
     */
    public static enum LotStatus {
        NOT_VALID(0),
        VALID(1);

        private final int value;

        private LotStatus(int value) {
            this.value = value;
        }

    }
}
