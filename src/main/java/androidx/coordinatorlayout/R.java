package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968836;
        public static final int keylines = 2130969092;
        public static final int layout_anchor = 2130969104;
        public static final int layout_anchorGravity = 2130969105;
        public static final int layout_behavior = 2130969106;
        public static final int layout_dodgeInsetEdges = 2130969151;
        public static final int layout_insetEdge = 2130969160;
        public static final int layout_keyline = 2130969161;
        public static final int statusBarBackground = 2130969418;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296347;
        public static final int end = 2131296424;
        public static final int left = 2131296480;
        public static final int none = 2131296554;
        public static final int right = 2131296583;
        public static final int start = 2131296635;
        public static final int top = 2131296685;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131887155;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {2130969092, 2130969418};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130969104, 2130969105, 2130969106, 2130969151, 2130969160, 2130969161};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {
        }
    }
}
