package org.pjsip.pjsua2.app;

public final class R {
    private R() {}

    public static final class xml {
        public static final int preferences = 2131951618;
        private xml() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 2131820552; 
        public static final int AppTheme = 2131820553; 
        private style() {}
    }
    public static final class string {
        public static final int action_settings = 2131755038; 
        public static final int app_name = 2131755039; 
        public static final int hello_world = 2131755097; 
        public static final int hide_preview = 2131755099; 
        public static final int show_preview = 2131755163; 
        public static final int title_activity_call = 2131755379; 
        private string() {}
    }
    public static final class raw{
        private raw() {}
        public static final int waiting = 2131689473;
    }
    public static final class menu {
        public static final int call = 2131558400; 
        public static final int main = 2131558401; 
        private menu() {}
    }
    public static final class layout {
        public static final int activity_call = 2131492900; 
        public static final int activity_init = 2131492931; 
        public static final int activity_main = 2131492933; 
        public static final int activity_main_call = 2131492934; 
        public static final int call_address_dialog = 2131492960; 
        public static final int dlg_account_config = 2131493003; 
        public static final int dlg_add_buddy = 2131493004;
        public static final int walkietalkie=2131493130;
        private layout() {}
    }

    public static final class id {
        public static final int action_acc_config = 2131296332; 
        public static final int action_quit = 2131296349; 
        public static final int action_settings = 2131296350; 
        public static final int activity_init = 2131296358; 
        public static final int btnCall = 2131296396; 
        public static final int btnHandsFree = 2131296397; 
        public static final int btnHungup = 2131296398; 
        public static final int btnLogout = 2131296399; 
        public static final int btnMute = 2131296400; 
        public static final int btnRegister = 2131296401;
        public static final int buttonAccept = 2131296414; 
        public static final int buttonAddBuddy = 2131296415; 
        public static final int buttonCall = 2131296417; 
        public static final int buttonDelBuddy = 2131296419; 
        public static final int buttonEditBuddy = 2131296420; 
        public static final int buttonHangup = 2131296422; 
        public static final int buttonShowPreview = 2131296431; 
        public static final int callButton = 2131296436; 
        public static final int calladdress_edit = 2131296440; 
        public static final int calladdress_view = 2131296441; 
        public static final int checkBox = 2131296449; 
        public static final int checkBoxSubscribe = 2131296450; 
        public static final int editTextId = 2131296580; 
        public static final int editTextPassword = 2131296581; 
        public static final int editTextProxy = 2131296582; 
        public static final int editTextRegistrar = 2131296583; 
        public static final int editTextUri = 2131296584; 
        public static final int editTextUsername = 2131296585; 
        public static final int listViewBuddy = 2131296766;
        public static final int loginButton = 2131296832;
        public static final int loginResult = 2131296833;
        public static final int mainlayout=2131296849;
        public static final int pushToTalk=2131296969;
        public static final int sipLabel = 2131297088; 
        public static final int skipButton = 2131297090;
        public static final int surfaceIncomingVideo = 2131297134; 
        public static final int surfacePreviewCapture = 2131297135; 
        public static final int textViewCallState = 2131297157; 
        public static final int textViewInfo = 2131297158; 
        public static final int textViewPeer = 2131297159;
        public static final int xiaoyaunjia=2131297322;
        public static final int zixunshi=2131297324;
        private id() {}
    }
    public static final class drawable {
       public static final int bkg=2131230818;
        public static final int btn_record=2131230829;
        public static final int btn_speak_normal=2131230830;
        public static final int btn_speak_pressed=2131230831;
        public static final int btn_speak_selected=2131230832;
        public static final int ic_launcher = 2131230997;
        private drawable() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165263; 
        public static final int activity_vertical_margin = 2131165264; 
        private dimen() {}
    }
    public static final class color {
        public static final int default_color = 2131099731;
        public static final int pressed_color=2131099810;
        private color() {}
    }
}
