package com.elvavex.bmlib;

public final class R {
    public static final class drawable {
        public static final int background=0x7f020045;
        public static final int down=0x7f020065;
        
        public static final int earth=0x7f020066;
        
        public static final int folder=0x7f020067;
        public static final int icon=0x7f020082;
        public static final int up=0x7f020090;
    }
    public static final class id {
        public static final int Button03=0x7f0c009a;
        public static final int CheckBoxAuto=0x7f0c0097;
        public static final int FileListView=0x7f0c006f;
        public static final int ScrollView01=0x7f0c0096;
        public static final int fileListRow=0x7f0c0070;
        public static final int listIcon=0x7f0c0071;
        public static final int listRow=0x7f0c0072;
        public static final int path_edit=0x7f0c0099;
        public static final int path_view=0x7f0c0098;
        public static final int title_edit=0x7f0c006d;
        public static final int url=0x7f0c0073;
        public static final int url_edit=0x7f0c006e;
    }
    public static final class layout {
        public static final int bookmarkedit=0x7f030019;
        public static final int filelist=0x7f03001a;
        public static final int filelistrow=0x7f03001b;
        public static final int listrow=0x7f03001c;
        public static final int settings_dialog=0x7f03002c;
    }
    public static final class string {
        public static final int action_delete=0x7f06003b;
        public static final int action_edit=0x7f06003c;
        public static final int action_launch=0x7f06003d;
        public static final int action_move=0x7f06003e;
        public static final int backup_ko=0x7f06003f;
        public static final int backup_ok=0x7f060040;
        public static final int bookmark=0x7f060041;
        public static final int button_default=0x7f060042;
        public static final int confirm=0x7f060043;
        public static final int confirm_delete=0x7f060044;
        public static final int confirm_restore=0x7f060045;
        public static final int database_failed=0x7f060046;
        public static final int desc_sd_avail=0x7f060047;
        public static final int folder=0x7f060048;
        public static final int label_path=0x7f060049;
        public static final int loading=0x7f06004a;
        public static final int menu_help=0x7f06004b;
        public static final int menu_load=0x7f06004c;
        public static final int menu_more=0x7f06004d;
        public static final int menu_save=0x7f06004e;
        public static final int menu_settings=0x7f06004f;
        public static final int menu_sort=0x7f060050;
        public static final int move_to=0x7f060051;
        public static final int nomarket=0x7f060052;
        public static final int parent=0x7f060053;
        public static final int restore_ko=0x7f060054;
        public static final int restore_ok=0x7f060055;
        public static final int setting_auto=0x7f060056;
        public static final int submenu_add=0x7f060057;
        public static final int submenu_help=0x7f060058;
        public static final int title=0x7f060059;
        public static final int title_backup_done=0x7f06005a;
        public static final int title_backup_failed=0x7f06005b;
        public static final int title_database_failed=0x7f06005c;
        public static final int title_restore_done=0x7f06005d;
        public static final int title_restore_failed=0x7f06005e;
        public static final int title_settings_dialog=0x7f06005f;
        public static final int url=0x7f060060;
        public static final int working=0x7f060061;
    }
}
