package com.wt.calendarcard;

public final class R {
    public static final class color {
        public static final int calendario_giorni_header = 0x7f070015;
        public static final int dark_grey = 0x7f070020;
        public static final int grid_bg = 0x7f070035;
        public static final int grid_border = 0x7f070036;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f090011;
        public static final int activity_vertical_margin = 0x7f090012;
    }
    public static final class drawable {
        public static final int card_grid_bg = 0x7f020080;
        public static final int card_item_bg = 0x7f020081;
        public static final int circle_actionbar = 0x7f020089;
        public static final int ic_launcher = 0x7f0200c3;
    }
    public static final class id {
        public static final int cardDay1 = 0x7f08009a;
        public static final int cardDay2 = 0x7f08009b;
        public static final int cardDay3 = 0x7f08009c;
        public static final int cardDay4 = 0x7f08009d;
        public static final int cardDay5 = 0x7f08009e;
        public static final int cardDay6 = 0x7f08009f;
        public static final int cardDay7 = 0x7f0800a0;
        public static final int cardDays = 0x7f080099;
        public static final int cardGrid = 0x7f0800a1;
        public static final int cardTitle = 0x7f080098;
    }
    public static final class layout {
        public static final int card_cell = 0x7f03002f;
        public static final int card_item_simple = 0x7f030030;
        public static final int card_row = 0x7f030031;
        public static final int card_view = 0x7f030032;
    }
    public static final class string {
        public static final int app_name = 0x7f0b000d;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0c0004;
        public static final int AppTheme = 0x7f0c0005;
        public static final int CalendarCard = 0x7f0c0008;
        public static final int CalendarCard_Cell = 0x7f0c0009;
        public static final int CalendarCard_Day = 0x7f0c000a;
        public static final int CalendarCard_Days = 0x7f0c000b;
        public static final int CalendarCard_Grid = 0x7f0c000c;
        public static final int CalendarCard_Root = 0x7f0c000d;
        public static final int CalendarCard_Title = 0x7f0c000e;
    }
}
