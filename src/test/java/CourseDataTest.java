/*
 * Loads every hole of the course into ball slot 0 and renders its overview. Each hole must have a
 * tee (7), a cup (6) and a green (8) shape, and the ball must start on the tee. Across all 18
 * holes it also gathers the surface types 1 to 10, pars 3 to 5, at least one dogleg marker and one
 * height step greater than 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CourseDataTest
{
	@Test
	public void everyHoleLoadsAndTheCourseHasEverySurface() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		GolfCourseCanvas c=m.canvas;
		boolean[] types=new boolean[11];
		boolean[] pars=new boolean[6];
		boolean dogleg=false, slope=false;
		c.ballIndex=0;
		for(int h=0;h<18;h++)
		{
			m.currentHoles[0]=(byte)h;
			c.loadHole(true);
			c.renderOverview();
			assertNotNull(c.horizonImages[1]);
			boolean tee=false, cup=false, green=false;
			for(int i=0;i<c.courseShapes.length;i++)
			{
				types[c.courseShapes[i][0]]=true;
				tee|=c.courseShapes[i][0]==7;
				cup|=c.courseShapes[i][0]==6;
				green|=c.courseShapes[i][0]==8;
			}
			assertTrue("hole "+(h+1),tee&&cup&&green);
			pars[m.getHolePars()[h]]=true;
			assertEquals(c.teeX,c.ballX[0]);
			assertTrue(c.surfaceType>=0);
			if(c.markerCount>0)
			{
				// the first shot aims at the corner of the dogleg, not at the hole
				dogleg=true;
				// Markers are in whole units, so <<8 brings them to the ball's fixed-point scale
				// before taking the heading from the tee.
				assertEquals(GolfCourseCanvas.headingOf((c.markers[0]<<8)-c.teeX,(c.markers[1]<<8)-c.teeY),c.aimAngles[0]);
			}
			for(int i=1;i<c.heightMap.length;i++)
				slope|=c.heightMap[i]-c.heightMap[i-1]>2;
		}
		for(int t=1;t<11;t++)
			assertTrue("surface "+t,types[t]);
		assertTrue(pars[3]&&pars[4]&&pars[5]);
		assertTrue(dogleg&&slope);
	}
}
