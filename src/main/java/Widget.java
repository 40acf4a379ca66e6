/*
 * Holds and draws one on-screen element of the MIDlet's screens. The low four bits of mode choose
 * the kind: centred text lines, an image, a scrolling scorecard, a medal row, an item grid, a hole
 * grid or a character row. paint draws the element at a given position and reads most of its data
 * straight from the shared midlet fields. getWidth and getHeight report the space each kind takes,
 * so callers can lay elements out. Scorecards need initScoreboard before their first paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{
	public JavaGolfMIDlet midlet;
	
	/**
	 * The low four bits select the kind that paint draws and getWidth/getHeight size; bit 16 means
	 * selected, and bit 32 extends the selection highlight 7 pixels upward.
	 */
	public int mode;
	
	public Image image;
	
	public int width;
	
	/**
	 * Text for the line kinds: line i is the characters after chars[lineStarts[i]] up to
	 * lineStarts[i+1], so lineStarts holds one more entry than lineWidths.
	 */
	public char[] chars;
	
	public int[] lineStarts;
	/**
	 * Pixel width of each text line, used to centre that line within width.
	 */
	public int[] lineWidths;
	
	public int fontIndex;
	
	/**
	 * Scorecard horizontal offset in columns, zero or negative; -100 means not yet placed, so the
	 * next paint scrolls to the current hole.
	 */
	public int scroll;
	/**
	 * Number of hole or subtotal columns the scorecard can show at once.
	 */
	public int visibleCount;
	
	
	public Widget(JavaGolfMIDlet m)
	{
		midlet=m;
	}
	
	/**
	 * Copies layout and text by reference, so both widgets then share the same arrays; the image
	 * is taken over only when the source has one, and scroll and visibleCount are left unchanged.
	 */
	public final void copyFrom(Widget w)
	{
		mode=w.mode;
		
		width=w.width;
		chars=w.chars;
		
		lineStarts=w.lineStarts;
		lineWidths=w.lineWidths;
		
		fontIndex=w.fontIndex;
		
		if(w.image!=null)
			image=w.image;
	}
	
	/**
	 * Assigning 5 also clears the selection bits of mode.
	 */
	public final void setImage(Image i) {mode=5;image=i;}
	
	public final void initScoreboard()
	{
		mode=6;
		
		// Fits as many columns of width("88")+3 as remain out of 205 pixels after the row label
		// and the wider total column; e.g. with a 40-pixel label, a 21-pixel "888" and a 14-pixel
		// "88", (205-40-21)/17 gives 8.
		visibleCount=(205-midlet.fonts[2].stringWidth(midlet.getText(52))-midlet.fonts[2].stringWidth("888"))/(midlet.fonts[2].stringWidth("88")+3);
		scroll=-100;
	}
	
	public final void paint(Graphics g,int x,int y)
	{
		int kind=(mode&15);
		boolean selected=((mode&16)!=0);
		
		if(selected&&kind!=2)
		{
			// The highlight is five bands of rising brightness, each taking two thirds of the
			// width still left, with the last taking the remainder; a 90-pixel width splits into
			// 60, 20, 6, 2 and 2.
			int rx=x-1, ry=y, rw=getWidth()+2, rh=getHeight();
			// Image rows are highlighted across a fixed 226-pixel band from x=7, whatever the
			// image width.
			if(kind==5) {rx=7;rw=226;}
			if((mode&32)!=0)
			{
				ry-=7;
				rh+=7;
			}
			for(int i=0;i<5;i++)
			{
				g.setColor(0x440000+0x00141b*i);
				int w=(i==4?rw:(rw*2)/3);
				g.fillRect(rx,ry,w,rh);
				rx+=w;
				rw-=w;
			}
		}
		else if(kind==3)
		{
			g.setColor(0x225577);
			g.fillRect(x-1,y,getWidth()+2,getHeight());
		}
		
		switch(kind)
		{
			case 1:case 2:case 3:case 4:
			case 7:
				// Moves the text down one pixel inside the background rectangle, which getHeight
				// makes two pixels taller.
				if(kind==3) y++;
				
				if(kind==1||(kind==2&&selected))
					g.setColor(0xffbb00);
				else if(kind==7)
					g.setColor(0x223355);
				else if(kind==4)
					g.setColor(selected?0xffffff:0xccccdd);
				else
					g.setColor(selected?0xffffff:0x88aacc);
				
				// Each line is centred within width, and lines are stacked with two pixels between
				// them, matching getHeight.
				for(int i=0;i<lineWidths.length;i++)
				{
					g.setFont(midlet.fonts[fontIndex]);
					g.drawChars(chars,lineStarts[i]+1,lineStarts[i+1]-lineStarts[i]-1,
						x+((width-lineWidths[i])>>1),y,
						Graphics.TOP|Graphics.LEFT);
					y+=midlet.fonts[fontIndex].getHeight()+2;
				}
				break;
			
			case 5: // show image
				g.drawImage(image,x,y,
					Graphics.TOP|Graphics.LEFT);
				break;
			
			case 6: // show scoreboard
			{
				// Current hole index of the active ball; -1 is treated as 18, so every hole counts
				// as played.
				byte h=midlet.currentHoles[midlet.canvas.ballIndex];
				int count=0;
				int prevCount=0;
				int nineCount=0;
				boolean showleft=false;
				boolean showright=false;
				
				if(h==-1) h=18;
				
				// count the columns (holes plus subtotals) and those up to the current hole
				for(int i=0;i<18;i++)
				{
					if(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1)
					{
						nineCount++;
						count++;
						if(h>=i) prevCount++;
					}
					
					// A nine with no enabled hole gets no subtotal column; resetting nineCount
					// lets the second nine be judged on its own.
					if((i==8||i==17)&&nineCount!=0)
					{
						if(h>i-9) prevCount++;
						count++;
						nineCount=0;
					}
				}
				
				// With fewer columns than fit, the card shifts right by half the unused column
				// space to centre it.
				if(visibleCount>count) {x+=((visibleCount-count)*(midlet.fonts[2].stringWidth("88")+3))>>1;}
				
				// Everything below is drawn relative to this origin, which the matching translate
				// at the end undoes.
				g.translate(x,y);
				
				Font font=midlet.fonts[2];
				int x2=0;
				int w=font.stringWidth(midlet.getText(52));
				int row_height=(font.getHeight()+6);
				int w1=font.stringWidth("88");
				int w2=font.stringWidth("888");
				
				g.setFont(font);
				g.setColor(0xffffff);
				
				g.drawString(midlet.getText(52),x2,(row_height+1),Graphics.LEFT|Graphics.TOP);
				g.drawString("P1",x2,row_height*2+1,Graphics.LEFT|Graphics.TOP);
				if(midlet.canvas.ballIndex==2)
					g.drawString("P2",x2,row_height*3+1,Graphics.LEFT|Graphics.TOP);
				else if(midlet.canvas.ballIndex==1)
				{
					// Initials are the first character and the one after the first space; with no
					// space, indexOf gives -1, so the first character appears twice.
					String s=midlet.getText(217+(midlet.slotIndex/4));
					char[] initials={s.charAt(0),s.charAt(s.indexOf(' ')+1)};
					g.drawString(new String(initials),x2,row_height*3+1,Graphics.LEFT|Graphics.TOP);
				}
				// The fifth row, holding best scores and the HUD icon, exists only when
				// customCourse is 0, matching the four-row height getHeight uses otherwise.
				if(midlet.customCourse[midlet.canvas.ballIndex]==0)
					g.drawImage(midlet.hudImage,x2,row_height*5-4-midlet.hudImage.getHeight(),Graphics.LEFT|Graphics.TOP);
				
				// On first paint, scroll is set so the current hole's column is the last visible
				// one; e.g. prevCount 11 with visibleCount 8 gives -3.
				if(scroll==-100) scroll=(prevCount>visibleCount?visibleCount-prevCount:0);
				
				int maxScroll=(count>visibleCount?count-visibleCount:0);
				
				// Clamps scroll between -maxScroll and 0, so scrolling never leaves blank columns
				// at either end.
				if(scroll>0) scroll=0;
				else if(scroll<-maxScroll) scroll=-maxScroll;
				
				// x3 is the on-screen index of the next column: columns with x3 below 0 are hidden
				// to the left, and those at or past visibleCount are hidden to the right.
				int x3=scroll;
				// enabled holes since the last subtotal column
				int iters=0;
				
				// For each hole index y2, x1=0 handles the hole's own column and x1=1 the subtotal
				// after holes 9 and 18; y2=18 is the grand total column.
				for(int y2=0;y2<19;y2++)
				for(int x1=0;x1<2;x1++)
				{
					boolean show=false;
					
					// Cell rows: 0 is the hole number or label, 1 the par, 2 this player's
					// strokes, 3 the second player's strokes, 4 the best strokes.
					int[] num=new int[5];
					
					if(x1==0)
					{
						if(y2==18)
						{
							// The total column sums over every enabled hole and is always shown,
							// whatever the scroll.
							for(int i=0;i<18;i++)
							{
								if(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1)
								{
									num[1]+=midlet.getHolePars()[i];
									if(h>i) num[2]+=midlet.strokes[18*midlet.canvas.ballIndex+i];
									if(midlet.canvas.ballIndex==2)
										num[3]+=midlet.strokes[72+i];
									else if(midlet.canvas.ballIndex==1)
										num[3]+=midlet.strokes[90+i];
								}
							}
							
							show=true;
						}
						else if(midlet.enabledHoles[18*midlet.canvas.ballIndex+y2]==1)
						{
							if(x3<visibleCount)
							{
								num[0]=y2+1;
								num[1]=midlet.getHolePars()[y2];
								if(midlet.customCourse[midlet.canvas.ballIndex]==0)
									num[4]=midlet.bestStrokes[y2];
								// This player's and the second player's strokes are filled in only
								// for holes before h.
								if(h>y2)
								{
									num[2]=midlet.strokes[18*midlet.canvas.ballIndex+y2];
									if(midlet.canvas.ballIndex==2)
										num[3]=midlet.strokes[72+y2];
									else if(midlet.canvas.ballIndex==1)
										num[3]=midlet.strokes[90+y2];
								}
								show=true;
							}
							else
							{
								showright=true;
							}
							iters++;
						}
					}
					else if((y2==8||y2==17) && iters!=0)
					{
						if(x3<visibleCount)
						{
							// A marker below -100 makes the cell draw a text label instead of a
							// number: -109 after hole 9, -118 after hole 18.
							num[0]=-(y2+101);
							for(int i=0;i<18;i++)
							{
								// Sums only enabled holes of the nine ending at y2, i.e. indices
								// y2-8 to y2.
								if(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1&&i<=y2&&i>y2-9)
								{
									num[1]+=midlet.getHolePars()[i];
									if(h>i) num[2]+=midlet.strokes[18*midlet.canvas.ballIndex+i];
									if(midlet.canvas.ballIndex==2)
										num[3]+=midlet.strokes[72+i];
									if(midlet.canvas.ballIndex==1)
										num[3]+=midlet.strokes[90+i];
								}
							}
							show=true;
							iters=0;
						}
						else
						{
							showright=true;
						}
					}
					// A zero stroke total becomes -1, so the cell still gets its box (non-zero)
					// but prints no number (not above 0).
					if(num[2]==0)
					{
						num[2]=-1;
						if(midlet.canvas.ballIndex==2||midlet.canvas.ballIndex==1)
							num[3]=-1;
					}
					
					if(show)
					{
					// Columns scrolled off to the left are not drawn but still advance x3, and
					// they set showleft for the arrow.
					if(x3>=0)
					{
						int cellX, cellWidth;
						int ofs;
						if(y2==18)
						{
							// The total column sits just after the last visible column, wider and
							// with a 999 overflow limit instead of 99.
							cellX=x2+1+w+((count<visibleCount?count:visibleCount)*(3+w1));
							cellWidth=w2;
							ofs=999;
						}
						else
						{
							cellX=x2+1+w+(x3*(3+w1));
							cellWidth=w1;
							ofs=99;
						}
						for(int y3=0;y3<5;y3++)
						{
							if(x3>=0&&y3!=0&&num[y3]!=0)
							{
								// Stroke cells in hole columns are coloured against par: reddish
								// above par, blue below, pale when equal; par, subtotal and total
								// cells use the plain blue fill.
								if(y3!=1&&num[y3]>=0&&x1!=1&&y2!=18)
									g.setColor(num[y3]>num[1]?0xbb6677:(
										num[y3]<num[1]?0x88ccff:0xddddee));
								else
									g.setColor(0x225577);
								g.fillRect(cellX+1,y3*row_height+1,cellWidth,row_height-3);
							}
							
							// Values past the cell's limit (above 99, or above 999 for the total)
							// print "!!" instead.
							if(num[y3]>ofs)
							{
								g.setColor(0xccccdd);
								g.drawString("!!",cellX+(cellWidth>>1)+1,y3*(row_height)+1,Graphics.HCENTER|Graphics.TOP);
							}
							else if(y3==0&&num[y3]<-100)
							{
								g.setColor(0xffffff);
								g.drawString(midlet.getText((y2==8?187:188)),cellX+(cellWidth>>1)+1,y3*(row_height)+1,Graphics.HCENTER|Graphics.TOP);
							}
							else if(num[y3]>0)
							{
								if(y3==0) g.setColor(0xffffff);
								else if(y3==1||x1==1||y2==18) g.setColor(0xccccdd);
								else g.setColor(0x000000);
								g.drawString(num[y3]+"",cellX+(cellWidth>>1)+1,y3*(row_height)+1,Graphics.HCENTER|Graphics.TOP);
							}
							if(x3>=0&&y3!=0&&num[y3]!=0)
							{
								g.setColor(0xaabbbb);
								g.drawRect(cellX,y3*(row_height),cellWidth+1,row_height-2);
							}
						}
					}
					else showleft=true;
					x3++;}
				}
				
				// Scroll arrows appear only in screen states 14 and 26; screenTicks>>1&1 shifts
				// them one pixel every two ticks so they bob.
				if(midlet.screenState==14 || midlet.screenState==26)
				{
					g.setColor(0xffffff);
					int arrow_width=3;
					for(int i=0;i<arrow_width;i++)
					{
						if(showleft)
							g.drawLine(i+(midlet.screenTicks>>1&1),(row_height>>1)-i,
								i+(midlet.screenTicks>>1&1),(row_height>>1)+i);
						if(showright)
							g.drawLine(getWidth()-1-i-(midlet.screenTicks>>1&1),(row_height>>1)-i,
								getWidth()-1-i-(midlet.screenTicks>>1&1),(row_height>>1)+i);
					}
				}
				
				g.translate(-x,-y);
				
				break;
			}
			case 8: // three icons, the middle one highlighted
			{
				for(int i=0;i<3;i++)
				{
					// The +2 makes the middle box (i=1) show medal medalOffsets%3 for a
					// non-negative offset, with the other two medals on either side.
					int k=(midlet.canvas.medalOffsets[midlet.canvas.ballIndex]+2+i)%3;
					g.setColor(0xaabbbb);
					g.drawRect(x,y,32-1,32-1);
					g.setColor((i==1?0x440000:0x225577));
					g.fillRect(x+1,y+1,32-2,32-2);
					g.setColor(0xffffff);
					
					g.drawLine(x+1,y+32-10,x+32-2,y+32-10);
					
					g.drawImage(midlet.medalImages[k],x+2,y+32-10-midlet.medalImages[k].getHeight(),
						Graphics.TOP|Graphics.LEFT);
					
					// The 52-pixel stride yields the 136-pixel width from getWidth: 2*52+32.
					x+=52;
				}
				break;
			}
			case 10: // grid of owned items below the image
			{
				int px=midlet.bonusImage.getWidth()-1;
				int py=midlet.bonusImage.getHeight();
				
				// Each slot is 7 pixels wider and 4 taller than the bonus image.
				int wx=3+px+5, wy=3+py+1;
				
				int boxH=3+3*(7+midlet.bonusImage.getHeight());
				// The box starts one pixel above the image's bottom edge, and the image, drawn
				// last and centred, overlaps the box top.
				int boxY=y+(image.getHeight()-1);
				
				// The clip keeps the slot shadows inside the box; afterwards it is reset to
				// 0,0,240,266.
				g.setClip(x,boxY,getWidth(),boxH);
				
				g.setColor(0x005522);
				g.fillRect(x,boxY,getWidth(),boxH);
				
				// 5 columns by 3 rows
				g.setColor(0x003311);
				for(int i=0;i<15;i++)
				{
					int cx=x+6+(i%5)*(3+wx);
					int cy=boxY+3+(i/5)*(3+wy);
					g.fillRect(cx,cy,wx>>2,wy);
					g.fillRect(cx,cy+1,wx,4);
					// Bit i of ownedItems marks item i as owned; owned slots get a dark oval
					// shadow here and the bonus image later.
					if((midlet.ownedItems&(1<<i))!=0)
						g.fillArc(cx+4+(wx>>2),cy+9,px,py,0,360);
				}
				g.setClip(0,0,240,266);
				
				g.setColor(0x552222);
				g.fillRect(x,boxY,6,boxH);
				g.fillRect(x+getWidth()-6,boxY,6,boxH);
				
				for(int i=0;i<4;i++)
				{
					g.fillRect(x,boxY+i*(3+wy),getWidth(),3);
				}
				for(int i=0;i<4;i++)
				{
					g.fillRect(x+3+(i+1)*(3+wx),boxY,3,boxH);
				}
				
				g.setColor(0x332222);
				g.drawLine(x+getWidth()-1,boxY+1,x+getWidth()-1,boxY+boxH-1);
				g.drawLine(x+1,boxY+boxH-1,x+getWidth()-1,boxY+boxH-1);
				g.setColor(0x554433);
				g.drawLine(x,boxY,x+getWidth()-2,boxY);
				g.drawLine(x,boxY,x,boxY+boxH-2);
				
				for(int i=0;i<15;i++)
				{
					int cx=x+6+(i%5)*(3+wx);
					int cy=boxY+3+(i/5)*(3+wy);
					g.setColor(0x332222);
						g.drawLine(cx-1,cy-1,cx+wx-1,cy-1);
						g.drawLine(cx-1,cy-1,cx-1,cy+wy-1);
					g.setColor(0x554433);
						g.drawLine(cx+wx,cy,cx+wx,cy+wy);
						g.drawLine(cx,cy+wy,cx+wx,cy+wy);
					
					if((midlet.ownedItems&(1<<i))!=0)
						g.drawImage(midlet.bonusImage,cx+4,cy+4,
							Graphics.LEFT|Graphics.TOP);
				}
				// midlet.selection indexes the same 5-by-3 layout, left to right and then top to
				// bottom.
				int sx=x+6+(midlet.selection%5)*(3+wx), sy=boxY+3+(midlet.selection/5)*(3+wy);
				g.setColor(0xbbaa22);
					g.drawLine(sx,sy-1,sx+wx-1,sy-1);
					g.drawLine(sx-1,sy,sx-1,sy+wy-1);
					g.drawLine(sx+wx,sy,sx+wx,sy+wy-1);
					g.drawLine(sx,sy+wy,sx+wx-1,sy+wy);
					g.drawLine(sx,sy,sx,sy); // corners
					g.drawLine(sx+wx-1,sy,sx+wx-1,sy);
					g.drawLine(sx,sy+wy-1,sx,sy+wy-1);
					g.drawLine(sx+wx-1,sy+wy-1,sx+wx-1,sy+wy-1);
				
				g.drawImage(image,x+((getWidth()-image.getWidth()+1)>>1),boxY-image.getHeight()+1,Graphics.LEFT|Graphics.TOP);
				break;
			}
			
			case 11: // grid of the 18 holes
			{
				int w1=midlet.fonts[0].stringWidth("18");
				int h1=midlet.fonts[0].getHeight();

				for(int i=0;i<18;i++)
				{
					// Holes are laid out six per row in three rows; enabled holes get a light fill
					// with red numbers.
					int x2=x+(i%6)*(19+w1);
					int y2=y+(i/6)*(15+h1);
					g.setColor(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1?0xddddee:0x226688);
					g.fillRect(x2+1,y2+1,16+w1,12+h1);
					g.setColor(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1?0xff0000:0x4488aa);
					g.drawString(String.valueOf(i+1),x2+9+(w1>>1),y2+7,Graphics.HCENTER|Graphics.TOP);
					// The selected hole gets a two-pixel orange frame; the others get a one-pixel
					// frame whose corner pixels are left out.
					if(i==midlet.selection)
					{
						g.setColor(0xffbb00);
						for(int i1=0;i1<2;i1++)
						{
							g.drawLine(x2,                        y2-i1,                        x2+17+w1,                        y2-i1);
							g.drawLine(x2-i1,                        y2,                        x2-i1,                        y2+13+h1);
							g.drawLine(x2,                        y2+13+h1+i1,                        x2+17+w1,                        y2+13+h1+i1);
							g.drawLine(x2+17+w1+i1,                        y2,                        x2+17+w1+i1,                        y2+13+h1);
						}
					}
					else
					{
						g.setColor(midlet.enabledHoles[18*midlet.canvas.ballIndex+i]==1?0x223355:0x4488aa);
						g.drawLine(x2+1,y2,  x2+16+w1,y2);
						g.drawLine(x2,y2+1,  x2,y2+12+h1);
						g.drawLine(x2+1,y2+13+h1,  x2+16+w1,y2+13+h1);
						g.drawLine(x2+17+w1,y2+1,  x2+17+w1,y2+12+h1);
					}
				}
				
				break;
			}
			
			case 12: // row of characters with a cursor
			{
				int h2=getHeight();
				int cw=midlet.fonts[0].charWidth('W')+4;
				g.setFont(midlet.fonts[0]);
				g.setColor(0xccccdd);
				for(int i=0;i<chars.length;i++)
					{
						// Each character is centred in a cell as wide as 'W' plus 4, and the cell
						// at midlet.selection gets a box.
						g.drawChar(chars[i],x+((cw-midlet.fonts[0].charWidth(chars[i]))>>1),y+2,Graphics.LEFT|Graphics.TOP);
						if(i==midlet.selection)
							g.drawRect(x,y,cw-1,h2);
						x+=cw;
					}
				break;
			}
		}
		
	}
	
	public final int getHeight()
	{
		int h=0;
		
		switch(mode&15)
		{
			// Falls through to the text case, so a background rectangle adds 2 pixels to the line
			// heights.
			case 3: // background rectangle
				h+=2;
			case 1:case 2:
			case 4:
			case 7:
				for(int i=0;i<lineWidths.length;i++)
				{
					h+=midlet.fonts[fontIndex].getHeight()+2;
				}
				break;
			
			case 5: // image
				h=image.getHeight();
				break;
			
			case 6: // scoreboard
				// Custom courses have no best-score row, so four rows are used instead of five;
				// rows are 6 pixels apart, as in paint.
				int rows=5;
				if(midlet.customCourse[midlet.canvas.ballIndex]!=0) rows=4;
				h=midlet.fonts[2].getHeight()*rows+6*(rows-1);
				break;
			
			case 8:
				h=32;
				break;
			
			// paint draws nothing for this kind, so it only reserves a gap of half a font height.
			case 9:
				h = midlet.fonts[0].getHeight()>>1;
				break;
			
			case 10:
				// Equals the box height 3+3*(7+bonus height) plus the image height, less the
				// one-pixel overlap between them.
				h=23
				+image.getHeight()
				+3*midlet.bonusImage.getHeight();
				break;
			
			case 11: // hole grid
				h=3*(15+midlet.fonts[0].getHeight())-1;
				break;
			
			case 12: // character row
				h=3+1+midlet.fonts[0].getHeight();
				break;
		}
		
		return h;
	}
	
	public final int getWidth()
	{
		int w=0;
		switch(mode&15)
		{
			case 1:case 2:
			case 3:
			case 4:
			case 7:
				w=width;
				break;
				
			case 5: // image
				w=image.getWidth();
				break;
			
			case 6: // scoreboard
				// Visible columns plus the label and the total column; initScoreboard picks
				// visibleCount so this stays within 208 pixels.
				w=visibleCount*
				(midlet.fonts[2].stringWidth("88")+3) + midlet.fonts[2].stringWidth(midlet.getText(52)) + midlet.fonts[2].stringWidth("888")+3;
				break;
			
			case 8:
				w=136;
				break;
			
			case 10:
				// 9 pixels of outer border plus five slots, each the bonus width+7 and a 3-pixel
				// divider.
				w=9+5*(10+midlet.bonusImage.getWidth());
				break;
			
			case 11: // hole grid
				// Six cells of 19+w1 pixels each, less the trailing pixel.
				w=6*(19+midlet.fonts[0].stringWidth("18"))-1;
				break;
			
			case 12: // character row
				// One cell of 'W' width plus 4 per character, less 2 pixels.
				w=(midlet.fonts[0].charWidth('W')+4)*chars.length-2;
				break;
		}
		return w;
	}
	
	/**
	 * Image.getGraphics works only on a mutable image and throws IllegalStateException on an
	 * immutable one.
	 */
	public final Graphics getImageGraphics()
	{
		return image.getGraphics();
	}
}
