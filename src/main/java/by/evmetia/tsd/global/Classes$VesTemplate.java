package by.evmetia.tsd.global;

public class Classes$VesTemplate {
    /* шаблон ШК для определения весовых и количественных товаров */
    public int t1;     /* index first char slice kod */
    public int t2;     /* index last char slice kod */
    public int q1;     /* index first char slice quantity */
    public int q2;     /* index last char slice quantity */
    public int d;      /* divis of quantity */
    public boolean wp; /* need prefix */

    // custom constructor
    public Classes$VesTemplate() {
        t1 = 0;
        t2 = 0;
        q1 = 0;
        q2 = 0;
        d = 0;
        wp = false;
    }
}
