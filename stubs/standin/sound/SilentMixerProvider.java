// Stand-in for a sound output device (a javax.sound.sampled mixer): it plays nothing and records what it is asked.
package standin.sound;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in", "plays nothing", "1") {};
    static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    static final Mixer MIXER = proxy(Mixer.class, (p, m, a) -> switch (m.getName()) {
        case "getMixerInfo" -> INFO;
        case "isLineSupported" -> ((Line.Info) a[0]).getLineClass().isAssignableFrom(Clip.class);
        case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
        case "getLine" -> {
            if (!((Line.Info) a[0]).getLineClass().isAssignableFrom(Clip.class)) throw new IllegalArgumentException("not supported: " + a[0]);
            yield new SilentClip().clip;
        }
        default -> object(p, m, a);
    });

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this provider's mixer: " + info);
        return MIXER;
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    static Object object(Object p, Method m, Object[] a) {
        return switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> "silent " + p.getClass().getInterfaces()[0].getSimpleName();
            // Any other method, such as setFramePosition or addLineListener, throws here, where a
            // real line supports it.
            default -> throw new UnsupportedOperationException(m.toString());
        };
    }

    public static final class SilentClip implements InvocationHandler {
        public final Clip clip = proxy(Clip.class, this);
        public final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
        public AudioFormat format;
        public byte[] data;
        public int loops;
        public boolean open, running;

        public static SilentClip of(Clip clip) {
            return (SilentClip) Proxy.getInvocationHandler(clip);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "open" -> {
                    // Only open(AudioInputStream) works; other open overloads throw, unlike a real
                    // Clip.
                    if (a == null || !(a[0] instanceof AudioInputStream in)) throw new UnsupportedOperationException(m.toString());
                    if (open) throw new IllegalStateException("already open");
                    format = in.getFormat();
                    data = in.readAllBytes();
                    open = true;
                }
                // Only state is recorded: nothing plays, and running never ends on its own as a
                // real clip's does.
                case "loop" -> { loops = (int) a[0]; running = open; }
                case "start" -> running = open;
                case "stop" -> running = false;
                case "close" -> open = running = false;
                case "isOpen" -> { return open; }
                case "isRunning", "isActive" -> { return running; }
                case "getFormat" -> { return format; }
                case "getFrameLength" -> { return open ? data.length / format.getFrameSize() : AudioSystem.NOT_SPECIFIED; }
                case "getLineInfo" -> { return CLIP; }
                case "isControlSupported" -> { return a[0] == FloatControl.Type.MASTER_GAIN; }
                case "getControls" -> { return new Control[] {gain}; }
                case "getControl" -> {
                    if (a[0] != FloatControl.Type.MASTER_GAIN) throw new IllegalArgumentException("not supported: " + a[0]);
                    return gain;
                }
                default -> { return object(p, m, a); }
            }
            return null;
        }
    }
}
