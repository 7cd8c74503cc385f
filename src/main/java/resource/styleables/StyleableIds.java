/*
 * Holds fixed int arrays of attribute ids grouped by widget kind, all filled once in the static
 * initializer when the class is first loaded. The class is abstract and has only static members,
 * so it is used through its fields and never through an instance.
 */
package resource.styleables;

public abstract class StyleableIds {
    /**
     * Each field is a public array; final fixes which array a name refers to, not the contents of
     * that array.
     */
    public static final int[] buttonAttrs, checkableAttrs, chipAttrs, dialogAttrs, drawerAttrs, editTextAttrs, frameAttrs, gridAttrs, imageAttrs, layoutAttrs, listAttrs, menuAttrs, navigationAttrs, progressAttrs, radioAttrs, scrollAttrs, searchAttrs, seekBarAttrs, spinnerAttrs, switchAttrs, tabAttrs, textAttrs, toolbarAttrs, viewAttrs, windowAttrs, cardAttrs, badgeAttrs, bannerAttrs;

    static {
        // Every array in this block lists its ids in ascending numeric order, so a new id belongs
        // at its sorted place to keep that pattern.
        buttonAttrs = new int[]{
                2130968647, 2130968654, 2130968655, 2130968827, 2130968828, 2130968829, 2130968830,
                2130968831, 2130968832, 2130968871, 2130968897, 2130968898, 2130968924, 2130969016, 2130969023, 2130969031,
                2130969032, 2130969035, 2130969055, 2130969075, 2130969194, 2130969271, 2130969324, 2130969341, 2130969342,
                2130969455, 2130969458, 2130969571, 2130969581
        };
        // A one-element array; chipAttrs and listAttrs below are single-entry arrays as well.
        checkableAttrs = new int[]{
                16842931
        };
        chipAttrs = new int[]{
                16843071
        };
        // dialogAttrs repeats several ids that also appear in buttonAttrs; each array is its own
        // copy, so editing one leaves the other unchanged.
        dialogAttrs = new int[]{
                2130968647, 2130968654, 2130968787, 2130969016, 2130969458, 2130969581
        };
        drawerAttrs = new int[]{
                16842994, 2130968706, 2130968707, 2130969183, 2130969184, 2130969267, 2130969409,
                2130969415
        };
        editTextAttrs = new int[]{
                16843033, 2130969434, 2130969569, 2130969570
        };
        frameAttrs = new int[]{
                16843074, 2130969564, 2130969565, 2130969566
        };
        gridAttrs = new int[]{
                16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
        };
        imageAttrs = new int[]{
                16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968906,
                2130968907, 2130968908, 2130968909, 2130968911, 2130968912, 2130968913, 2130968914, 2130968927, 2130968973,
                2130968995, 2130969004, 2130969100, 2130969176, 2130969506, 2130969540
        };
        // By far the largest array here; like the others it is a plain literal, so its length is
        // exactly the number of ids written out.
        layoutAttrs = new int[]{
                16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
                2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
                2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
                2130968614, 2130968618, 2130968619, 2130968620, 2130968621, 2130968639, 2130968681, 2130968699, 2130968700,
                2130968701, 2130968702, 2130968703, 2130968709, 2130968710, 2130968736, 2130968745, 2130968795, 2130968796,
                2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968808, 2130968809, 2130968816, 2130968842,
                2130968888, 2130968893, 2130968894, 2130968899, 2130968901, 2130968916, 2130968917, 2130968920, 2130968921,
                2130968923, 2130969031, 2130969049, 2130969179, 2130969180, 2130969181, 2130969182, 2130969185, 2130969186,
                2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969297, 2130969298,
                2130969299, 2130969323, 2130969325, 2130969349, 2130969351, 2130969352, 2130969353, 2130969384, 2130969387,
                2130969389, 2130969390, 2130969426, 2130969427, 2130969471, 2130969517, 2130969519, 2130969520, 2130969521,
                2130969523, 2130969524, 2130969525, 2130969526, 2130969534, 2130969535, 2130969583, 2130969584, 2130969585,
                2130969586, 2130969622, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643,
                2130969644, 2130969645, 2130969646
        };
        listAttrs = new int[]{
                2130968625
        };
        menuAttrs = new int[]{
                16843016, 2130968733, 2130968734, 2130968735
        };
        navigationAttrs = new int[]{
                16843015, 2130968704, 2130968711, 2130968712
        };
        progressAttrs = new int[]{
                16842927, 16842948, 16843046, 16843047, 16843048, 2130968898, 2130968900, 2130969233,
                2130969404
        };
        // radioAttrs and switchAttrs below each hold just two ids.
        radioAttrs = new int[]{
                16843436, 16843437
        };
        scrollAttrs = new int[]{
                16842766, 16842960, 16843156, 16843230, 16843231, 16843232
        };
        // searchAttrs repeats most, but not all, of the ids in scrollAttrs, mixed in with its own.
        searchAttrs = new int[]{
                16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968627,
                2130968826, 2130969042, 2130969043, 2130969278, 2130969402, 2130969588
        };
        seekBarAttrs = new int[]{
                16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969339,
                2130969453
        };
        spinnerAttrs = new int[]{
                16843126, 16843465, 2130969288
        };
        switchAttrs = new int[]{
                2130969290, 2130969296
        };
        tabAttrs = new int[]{
                16842970, 16843039, 16843296, 16843364, 2130968780, 2130968817, 2130968880,
                2130969011, 2130969044, 2130969101, 2130969346, 2130969347, 2130969382, 2130969383, 2130969454, 2130969462,
                2130969628
        };
        textAttrs = new int[]{
                16842930, 16843126, 16843131, 16843362, 2130969324
        };
        toolbarAttrs = new int[]{
                16843044, 16843045, 16843074, 2130969408, 2130969428, 2130969467, 2130969468,
                2130969472, 2130969558, 2130969559, 2130969560, 2130969593, 2130969600, 2130969601
        };
        // viewAttrs ends with four ids that also appear, in the same relative order, inside
        // imageAttrs.
        viewAttrs = new int[]{
                16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130968995, 2130969004, 2130969506, 2130969540
        };
        // windowAttrs shares a run of six consecutive ids with buttonAttrs, along with several
        // later ones.
        windowAttrs = new int[]{
                16842927, 16843072, 2130968705, 2130968788, 2130968789, 2130968827, 2130968828,
                2130968829, 2130968830, 2130968831, 2130968832, 2130969194, 2130969195, 2130969226, 2130969234, 2130969268,
                2130969269, 2130969324, 2130969455, 2130969456, 2130969457, 2130969571, 2130969573, 2130969574, 2130969575,
                2130969576, 2130969577, 2130969578, 2130969579, 2130969580
        };
        cardAttrs = new int[]{
                16842752, 16842970, 2130969292, 2130969295, 2130969550
        };
        badgeAttrs = new int[]{
                16842964, 2130968656, 2130968657
        };
        // The last array filled; since every field is assigned in this one static block, none of
        // them is null once the class has been initialized.
        bannerAttrs = new int[]{
                16842960, 16842994, 16842995
        };
    }
}
