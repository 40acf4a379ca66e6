/*
 * Timer task that forwards each timer firing to the MIDlet's tick method.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask
{
	public JavaGolfMIDlet midlet;
	
	public TickTask(JavaGolfMIDlet midlet)
	{
		this.midlet=midlet;
	}
	
	public final synchronized void run()
	{
		midlet.tick();
	}
}
