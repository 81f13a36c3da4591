/**
 * Lists fifteen image resource paths under /bin/splash/; the array reference is final, yet any
 * code can still reassign its elements.
 */
public final class SplashResources {
  public static final String[] splashPaths = { "/bin/splash/btnbtnf.png", "/bin/splash/d1.png", "/bin/splash/dwdwf.png", "/bin/splash/ewewe.png", "/bin/splash/ewfef3.png",
                                               "/bin/splash/f3eff3f.png", "/bin/splash/fef3.png", "/bin/splash/fefef3.png", "/bin/splash/fefef.png", "/bin/splash/fefege.png",
                                               "/bin/splash/hjhh-1.png", "/bin/splash/qddq.png", "/bin/splash/thththt.png", "/bin/splash/wqw.png", "/bin/splash/wwdwd.png" };
}
