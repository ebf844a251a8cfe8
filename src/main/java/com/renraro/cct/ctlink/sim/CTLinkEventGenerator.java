/*
 * Simulates incoming requests by scheduling one-shot tasks on a Timer as soon as it is
 * constructed. Each task calls the request listener with fixed button, list, message-list or unit
 * values, and the last one also asks the service to bring the application to front. Delays are
 * counted from construction and span one to six seconds. All tasks run one at a time on the
 * Timer's single background thread, so listener calls arrive off the caller's thread, and stop
 * cancels any task still pending.
 */
package com.renraro.cct.ctlink.sim;

import com.renraro.cct.ctlink.CTLinkClientService;
import com.renraro.cct.ctlink.ICTLinkRequestListener;
import com.renraro.cct.ctlink.ListMessage;

import java.util.Timer;
import java.util.TimerTask;

public class CTLinkEventGenerator {
    /**
     * Created non-daemon in the constructor, so its thread keeps running until stop cancels it.
     */
    private Timer timer;

    public CTLinkEventGenerator(final CTLinkClientService service, final ICTLinkRequestListener requestListener) {
        timer = new Timer();

        // Timeline of the schedule calls below. At 1 s: list 0, and unit 1 at 1.0. At 2 s: list 1,
        // and unit 1 at 0.5. At 3 s: the three buttons, the first message list, unit 0 at 0.1 and
        // unit 1 at 0.0. At 4 s: list 2, and unit 0 at 0.5. At 5 s: unit 0 at 1.0. At 6 s: the
        // second message list. Four tasks share the 3 s delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onButtonAppearanceRequest(2, true, 0x00FF00, 0xFF00FF, 0x808010, 0xFFFFFF,
                    18, 2, 0, "Button 3", "Updated text");

                // Index 3 is sent with false, an empty label and a null second text, unlike its
                // two neighbours.
                requestListener.onButtonAppearanceRequest(3, false, 0x00FF00, 0xFF00FF, 0x808010, 0xFFFFFF,
                    18, 2, 0, "", null);

                requestListener.onButtonAppearanceRequest(4, true, 0x00FF00, 0xFF00FF, 0x808010, 0xFFFFFF,
                    18, 2, 0, "Button 5", "Updated text");
            }
        }, 3000);


        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onListAppearanceRequest(0, true, 0x404040, 0x0000FF,
                    0xFFFFFF, 0xFF0000, 4, 18, "Display 1", null, 0, 0);
            }
        }, 1000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onListAppearanceRequest(1, true, 0x404040, 0x0000FF,
                    0xFFFFFF, 0xFF0000, 0, 18, "Display 2", null, 0, 0);
            }
        }, 2000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onListAppearanceRequest(2, true, 0x404040, 0xFFFFFF,
                    0x0000FF, 0xFF0000, 0, 18, "Display 3", "Line 2", 0, 0);
            }
        }, 4000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ListMessage[] messages = new ListMessage[]{
                    new ListMessage("MSGID_1", "Message 1"),
                    new ListMessage("MSGID_2", "Message 2"),
                    new ListMessage("MSGID_3", "Message 3"),
                };
                // Both message lists target id 0. The second list, with four entries, arrives
                // three seconds after this one.
                requestListener.onListRequest(0, messages);
            }
        }, 3000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ListMessage[] messages = new ListMessage[]{
                    new ListMessage("MSGID_4", "Message 4"),
                    new ListMessage("MSGID_5", "Message 5"),
                    new ListMessage("MSGID_6", "Message 6"),
                    new ListMessage("MSGID_7", "Message 7"),
                };
                requestListener.onListRequest(0, messages);

                //! Demonstrate bring to front
                service.bringApplicationToFront();
            }
        }, 6000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(0, 0.1f);
            }
        }, 3000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(0, 0.5f);
            }
        }, 4000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(0, 1.0f);
            }
        }, 5000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(1, 1.0f);
            }
        }, 1000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(1, 0.5f);
            }
        }, 2000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestListener.onUnitAppearanceRequest(1, 0.0f);
            }
        }, 3000);
    }

    /**
     * Cancel discards tasks not yet run and lets a running one finish. Afterwards this Timer
     * cannot schedule again, so replaying the sequence needs a new generator.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
