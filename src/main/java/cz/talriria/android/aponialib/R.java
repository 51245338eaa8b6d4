package cz.talriria.android.aponialib;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020001;
        public static final int icon_statusbar=0x7f020002;
    }
    public static final class layout {
        public static final int activity_mmc_list=0x7f030000;
        public static final int crashreport=0x7f030001;
        public static final int debug_info=0x7f030002;
        public static final int log_display=0x7f030003;
        public static final int main=0x7f030004;
        public static final int serial_view=0x7f030005;
        public static final int test=0x7f030006;
    }
    public static final class id {
        public static final int DetailsLabelTextView=0x7f070009;
        public static final int DetailsTextView=0x7f07000a;
        public static final int LinearLayout01=0x7f070014;
        public static final int appendButton=0x7f070008;
        public static final int bor30Button=0x7f070015;
        public static final int crash_describe_edit_text=0x7f070003;
        public static final int crash_header=0x7f070000;
        public static final int crash_sorry=0x7f070001;
        public static final int crash_text_describe_label=0x7f070002;
        public static final int deleteButton=0x7f070005;
        public static final int exitButton=0x7f070019;
        public static final int linearLayout1=0x7f07000e;
        public static final int linearLayoutButtons=0x7f070004;
        public static final int logButton=0x7f070007;
        public static final int logField=0x7f070017;
        public static final int logHeaderTextView=0x7f07000c;
        public static final int logTextView=0x7f07000f;
        public static final int scrollView1=0x7f07000d;
        public static final int sendMailButton=0x7f070006;
        public static final int serialPart1=0x7f070010;
        public static final int serialPart2=0x7f070011;
        public static final int serialPart3=0x7f070012;
        public static final int serialPart4=0x7f070013;
        public static final int testButton=0x7f070018;
        public static final int text=0x7f07000b;
        public static final int voiceGuidanceTestButton=0x7f070016;
    }
    public static final class string {
        public static final int choose_mail_sender=0x7f06001d;
        public static final int close_action=0x7f060020;
        public static final int crash_append_button=0x7f060014;
        public static final int crash_delete_button=0x7f060013;
        public static final int crash_details=0x7f06000e;
        public static final int crash_edit_label=0x7f06000c;
        public static final int crash_edit_text=0x7f06000d;
        public static final int crash_header=0x7f060011;
        public static final int crash_log_saved=0x7f060015;
        public static final int crash_mail_button=0x7f060012;
        public static final int crash_sorry=0x7f060010;
        public static final int crash_view_button=0x7f06000f;
        public static final int data_dir_not_found=0x7f06000a;
        public static final int data_dir_not_writeable=0x7f06000b;
        public static final int data_mkdir_failed=0x7f060006;
        public static final int data_mmc_select=0x7f060007;
        public static final int data_no_mmc=0x7f060005;
        public static final int data_no_unique_id=0x7f060009;
        public static final int device_manufacturer=0x7f060017;
        public static final int device_type=0x7f060016;
        public static final int device_version=0x7f060018;
        public static final int error_dlg_title=0x7f06001e;
        public static final int file_io_error=0x7f06001a;
        public static final int file_open_read_error=0x7f06001b;
        public static final int file_saving_log=0x7f060019;
        public static final int log_reading_file=0x7f06001c;
        public static final int mmcSelect=0x7f060008;
        public static final int no_action=0x7f060021;
        public static final int not_enought_space_toast_fmt=0x7f06001f;
        public static final int ok_action=0x7f060022;
        public static final int rate_later=0x7f060004;
        public static final int rate_message=0x7f060001;
        public static final int rate_no=0x7f060003;
        public static final int rate_now=0x7f060002;
        public static final int rate_title=0x7f060000;
        public static final int yes_action=0x7f060023;
    }

    public static final class styleable {
        public static final int[] PackageListItemView = {
        };
        public static final int[] SerialView = {
        };
    }

    public static final class color {
        public static final int errorText=0x7f050000;
        public static final int readOnlyText=0x7f050001;
        public static final int actionbar_title=0x7f050002;
        public static final int actionbar_background_start=0x7f050003;
        public static final int actionbar_background_end=0x7f050004;
        public static final int actionbar_separator=0x7f050005;
    }

    public static final class xml {
        public static final int nfc_tech_filter=0x7f040000;
    }
}
