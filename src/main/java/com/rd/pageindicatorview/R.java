package com.rd.pageindicatorview;

public final class R {
    public static final class attr {
        public static final int piv_animationDuration = 2130772253;
        public static final int piv_animationType = 2130772254;
        public static final int piv_autoVisibility = 2130772249;
        public static final int piv_count = 2130772243;
        public static final int piv_dynamicCount = 2130772244;
        public static final int piv_interactiveAnimation = 2130772252;
        public static final int piv_orientation = 2130772240;
        public static final int piv_padding = 2130772246;
        public static final int piv_radius = 2130772245;
        public static final int piv_rtl_mode = 2130772255;
        public static final int piv_scaleFactor = 2130772248;
        public static final int piv_select = 2130772242;
        public static final int piv_selectedColor = 2130772251;
        public static final int piv_strokeWidth = 2130772247;
        public static final int piv_unselectedColor = 2130772250;
        public static final int piv_viewPager = 2130772241;
    }

    public static final class id {
        public static final int auto = 2131755056;
        public static final int color = 2131755083;
        public static final int drop = 2131755084;
        public static final int fill = 2131755071;
        public static final int horizontal = 2131755081;
        public static final int none = 2131755034;
        public static final int off = 2131755090;
        public static final int on = 2131755091;
        public static final int scale = 2131755085;
        public static final int slide = 2131755086;
        public static final int swap = 2131755087;
        public static final int thinWorm = 2131755088;
        public static final int vertical = 2131755082;
        public static final int worm = 2131755089;
    }

    public static final class styleable {
        public static final int[] PageIndicatorView = {
                R.attr.piv_orientation, R.attr.piv_viewPager, R.attr.piv_select, R.attr.piv_count,
                R.attr.piv_dynamicCount, R.attr.piv_radius, R.attr.piv_padding, R.attr.piv_strokeWidth,
                R.attr.piv_scaleFactor, R.attr.piv_autoVisibility, R.attr.piv_unselectedColor,
                R.attr.piv_selectedColor, R.attr.piv_interactiveAnimation, R.attr.piv_animationDuration,
                R.attr.piv_animationType, R.attr.piv_rtl_mode
        };
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_animationDuration}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_animationDuration
         */
        public static final int PageIndicatorView_piv_animationDuration = 13;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_animationType}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_animationType
         */
        public static final int PageIndicatorView_piv_animationType = 14;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_autoVisibility}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_autoVisibility
         */
        public static final int PageIndicatorView_piv_autoVisibility = 9;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_count}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_count
         */
        public static final int PageIndicatorView_piv_count = 3;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_dynamicCount}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_dynamicCount
         */
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_interactiveAnimation}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_interactiveAnimation
         */
        public static final int PageIndicatorView_piv_interactiveAnimation = 12;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_orientation}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_orientation
         */
        public static final int PageIndicatorView_piv_orientation = 0;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_padding}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_padding
         */
        public static final int PageIndicatorView_piv_padding = 6;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_radius}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_radius
         */
        public static final int PageIndicatorView_piv_radius = 5;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_rtl_mode}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_rtl_mode
         */
        public static final int PageIndicatorView_piv_rtl_mode = 15;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_scaleFactor}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_scaleFactor
         */
        public static final int PageIndicatorView_piv_scaleFactor = 8;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_select}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_select
         */
        public static final int PageIndicatorView_piv_select = 2;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_selectedColor}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_selectedColor
         */
        public static final int PageIndicatorView_piv_selectedColor = 11;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_strokeWidth}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_strokeWidth
         */
        public static final int PageIndicatorView_piv_strokeWidth = 7;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_unselectedColor}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_unselectedColor
         */
        public static final int PageIndicatorView_piv_unselectedColor = 10;
        /**
         * <p>This symbol is the offset where the {@link com.rd.pageindicatorview.R.attr#piv_viewPager}
         * attribute's value can be found in the {@link #PageIndicatorView} array.
         *
         * @attr name com.rd.pageindicatorview:piv_viewPager
         */
        public static final int PageIndicatorView_piv_viewPager = 1;
    }
}
