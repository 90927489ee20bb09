/*
 * Constant tables shared through this interface: a list of resource paths and a short int array,
 * both implicitly public, static and final.
 */
package unnamed;

public interface ResourcePaths {
    /**
     * Forty-nine slash-led paths at indexes 0 to 48, some ending in .png and others with no
     * extension.
     */
    String[] resourcePaths = {
        "/tiles.png", "/anim", "/img2.png", "/pal", "/img4.png", "/img5.png", "/img6.png", "/img7.png",
        "/img8.png", "/img9.png", "/img10.png", "/img11.png", "/sprites", "/img13.png", "/img14.png", "/img15.png",
        "/img16.png", "/img17.png", "/map0", "/map1", "/map2", "/map3", "/map4", "/map5",
        "/img24.png", "/img25.png", "/img26.png", "/img27.png", "/img28.png", "/img29.png", "/img30.png", "/img31.png",
        "/img32.png", "/img33.png", "/img34.png", "/img35.png", "/img36.png", "/img37.png", "/snd0", "/snd1",
        "/snd2", "/snd3", "/snd4", "/snd5", "/snd6", "/snd7", "/snd8", "/snd9",
        "/snd10"
    };
    /**
     * Holds only four values against forty-nine paths, so indexes 4 and up have no entry here.
     */
    int[] resourceSizes = {0, 0, 0, 60};
}
