/*
 * Runs one two-fighter duel as a per-frame state machine: updateRound moves through intro,
 * fighting, result and game-over phases, and paint queues sprites for fighters, effects, bursts
 * and the HUD through Renderer. Phase changes are requested with setRound and only take effect at
 * the start of the next updateRound. Projectiles and special effects are int[] records kept in two
 * static Vectors, one per side; updateEffects moves them each fighting frame, and drawEffects
 * draws them and then ages or removes them. Hits from attack boxes and effect boxes deal damage
 * and add charge to both fighters, and knockouts or time-outs count round wins until one side
 * reaches two. Unlock progress is saved to a record store, and recoloured sprite sheets are built
 * by patching PNG palette bytes and recomputing the chunk CRC.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DuelScreen
{
	GameScreen game;
	static Random random = new Random();
	/**
	 * Assigned in the constructor; static methods such as ageEffects read camera.hitTimer, so a
	 * DuelScreen must exist before effects are aged.
	 */
	static Camera camera;

	/**
	 * Index 0 is driven by key input and index 1 by thinkAgainst; both are built by
	 * switchPhase(1).
	 */
	static Fighter[] fighters=new Fighter[2];
	// unlock flags per character, persisted in the record store
	static int[][] progress=new int[6][6];
	/**
	 * roundState is the phase being run, nextRoundState the one requested through setRound, and
	 * prevRoundState the phase left at the last switch.
	 */
	static byte roundState=0;
	static byte nextRoundState=0;
	static byte prevRoundState=0;
	/**
	 * Counts fighting frames down from 990, set in resetRound; the HUD shows roundTimer/10, so a
	 * full clock reads 99.
	 */
	static int roundTimer;
	/**
	 * Indexes the three-entry press table in tickClash, so it must stay in 0..2.
	 */
	static int speedLevel=1;
	/**
	 * Cleared by setRound, then counted up by drawIntro and drawResult to time their displays.
	 */
	static byte roundFrameTimer=0;
	/**
	 * Frames left in a clash; while positive, tickClash runs instead of hit checks and the clash
	 * sprite is drawn.
	 */
	public int countDown;
	/**
	 * Clamped midpoint between the fighters at the start of a clash, used to place both fighters
	 * and the clash sprite.
	 */
	int posx;
	int introStep;
	/**
	 * Round index; drawIntro uses it to pick a 32-pixel column of image 59, drawResult advances
	 * it, and switchPhase(2) resets it.
	 */
	static int roundFrame;

	static final byte IMG_DUST=8;
	static final byte IMG_GUNSPELL=80;
	static final byte IMG_NUM_TIME=81;

	private static final byte RF_INIT=0;
	private static final byte RF_INTRO=1;
	private static final byte RF_COUNT=2;
	private static final byte RF_RESULT=3;
	private static final byte RF_GAMEOVER=7;
	/**
	 * Two x,y,w,h regions of the clash image, alternated by frame parity while countDown is
	 * positive.
	 */
	byte[][] stickFrames;
	/**
	 * x,y,w,h regions of HUD image 32: entry 0 is the top panel, 1 the bottom panel, 7 the ammo
	 * icon and 8 the round-win marker.
	 */
	short[][] hudFrames;

	/**
	 * checkEffects tests effectsRight only against fighter 1 and effectsLeft only against fighter
	 * 0.
	 */
	static Vector effectsRight=new Vector();
	static Vector effectsLeft=new Vector();

	/**
	 * Source regions for kind 2 effects, indexed by the effect's frame 0..3.
	 */
	static byte[][] effectFrames=new byte[][]
	{
		new byte[] { 11,0,34,16 },
		new byte[] { 0,16,50,74 },
		new byte[] { 50,0,47,100 },
		new byte[] { 97,0,53,100 },
	};
	/**
	 * Entries 0..7 are the stacked column pieces used by drawDust, and entries 8..11 are the
	 * frames of burst type 3.
	 */
	static byte[][] dustFrames=new byte[][]
	{
		new byte[] { 0,0,44,21/* x,y,w,h */ },
		new byte[] { 0,21,44,26 },
		new byte[] { 0,48,27,21 },
		new byte[] { 29,48,27,26 },
		
		new byte[] { 45,0,13,21 },
		new byte[] { 45,21,13,26 },
		new byte[] { 57,48,3,26 },

		new byte[] { 61,53,44,24 },
		new byte[] { 61,0,84,53 },
		new byte[] { 0,75,48,36 },
		new byte[] { 49,78,60,30 },
		
		new byte[] { 111,85,56,23 },
	};
	/**
	 * Source regions for kind 6 effects, chosen by frame modulo 5.
	 */
	static byte[][] flashFrames=
	{
		new byte[] { 0,0,35,31 },
		new byte[] { 0,31,33,63 },
		new byte[] { 35,0,33,104 },
		new byte[] { 110,0,38,120 },
		new byte[] { 68,0,42,120 },
	};
	/**
	 * Each burst is int[]{x, y, frame, type, flip}, created by addBurst and advanced one frame per
	 * drawBursts call.
	 */
	public static Vector bursts=new Vector();
	/**
	 * Opened by openStore and closed again at the end of each save or load.
	 */
	RecordStore store;

	static
	{
		// Only the first entry of character 0's row starts set; loadProgress replaces the whole
		// table if a record is read.
		progress[0][0]=1;
	}

	// effect record: x, y, dir, generation, width, height, damage, kind, frame, spent
	static public void addEffect(int x,int y,int dir,int time,int width,int height,int damage,int kind,Vector vec)
	{
		// Index 8 is the frame counter that ageEffects advances, and index 9 is set by
		// checkEffects so that an effect hits only once.
		int[] a=new int[10];
		a[0]=x;
		a[1]=y;
		a[2]=dir ;
		a[3]=time;
		a[4]=width;
		a[5]=height;
		a[6]=damage;
		a[7]=kind;
		a[8]=0;
		a[9]=0;
		// New records go at the end, and every loop over these Vectors runs backwards, so records
		// spawned while aging are not aged in the same pass.
		vec.addElement(a);
	}
	/**
	 * Applies each kind's per-frame motion and box size. It runs before ageEffects increments the
	 * frame, so each table is indexed by the frame that is about to be drawn.
	 */
	public static final void updateEffects(Vector vec)
	{
		for(int i=vec.size()-1;i>=0;i--)
		{
			int[] a=(int[])vec.elementAt(i);
			switch(a[7])
			{
				case 1:
					{
						// Kind 1 is the dust column: per frame it shifts x by dx and takes its box
						// size from ws and hs, so the hit box is 150 tall from frame 1 on.
						byte[] dx=new byte[] { 0,0,9,7,5 };
						byte[] ws=new byte[] { 44,44,27,13,3 };
						short[] hs=new short[] { 20,150,150,150,150 };
						a[0]+=dx[a[8]];
						a[4]=ws[a[8]];
						a[5]=hs[a[8]];
						// On frame 1 a type 3 burst is spawned beside the column, e.g. with dir 1
						// and x 100 it appears at x 104 with flip 0; with dir 0 it appears at x 56
						// with flip 1.
						if(a[8]==1)
							addBurst(a[0]+(a[2]!=0?4:-44),a[1],3,1-a[2]);
					}
					break;
				case 2:
					{
						byte[] dxRight=new byte[] { 0,-6,9,2 };
						byte[] dxLeft=new byte[] { 0,-10,-6,-8 };
						byte[] ws=new byte[] { 34,50,47,0 };
						short[] hs=new short[] { 16,40,100,0 };
						// The kind 2 tables hold four frames, and ageEffects removes the effect
						// once its frame reaches 4.
						if(a[8]<dxRight.length)
						{
							// dir nonzero picks the rightward offsets and dir 0 the leftward ones.
							a[0]+=a[2]!=0?dxRight[a[8]]:dxLeft[a[8]];
							a[4]=ws[a[8]];
							a[5]=hs[a[8]];
						}
					}
					break;
				case 5:
					// Kind 5 height rises and falls with its frame, matching the heights
					// drawEffects uses; frames stay below 5 because ageEffects removes the effect
					// at 5.
					a[5]=(new short[] { 38,76,114,76,38 })[a[8]];
					break;
				case 6:
					a[5]=(new short[] { 31,63,104,120,120 })[a[8]];
					break;
				// For these kinds a[3] holds a per-frame speed rather than a chain generation: dir
				// 0 moves left, dir 1 moves right, and any other dir stays in place.
				default:
					// plain projectiles move by their speed in their direction
					switch(a[2])
					{
						case 0:
							a[0]-=a[3];
							continue;
						case 1:
							a[0]+=a[3];
							continue;
						default:
							continue;
					}
			}
		}
	}
	/**
	 * Advances every effect by one frame and removes expired ones. Nothing ages while
	 * camera.hitTimer is positive.
	 */
	public static final void ageEffects(Vector vec)
	{
		// updateRound also returns early while hitTimer is positive, so motion and aging pause
		// together and frame indices stay in step.
		if(camera.hitTimer>0) return;
		for(int i=vec.size()-1;i>=0;i--)
		{
			int[] a=(int[])vec.elementAt(i);
			// The frame is advanced before the expiry tests, so kind 1 shows frames 0..4 and the
			// default kinds show frames 0..6.
			a[8]++;

			switch(a[7])
			{
				case 1:
					if(a[8]>=5)
						vec.removeElement(a);
					break;

				case 2:
					if(a[8]>=4)
					{
						vec.removeElement(a);
					}
					else
					{
						// On frame 3, kind 2 spawns the next link of a chain 34 pixels ahead, with
						// a generation one higher, while the generation is below 2. A chain
						// started at generation 0 therefore has three links; with dir 1 and x 100
						// the next link starts at x 134.
						if( a[8]==3 )
							if(a[3]<2)
								addEffect( a[0]+27-17+(a[2]!=0?24:-24),a[1],a[2],a[3]+1,34,16,a[6],a[7],vec);
					}
					break;
				case 5:
					if(a[8]<5)
					{
						// Kind 5 spawns its next segment on frame 1, 30 pixels further on, up to
						// generation 2, which gives three segments from generation 0.
						if( (a[8]==1)&&(a[3]<2))
							addEffect( a[0]+(a[2]!=0?30:-30),a[1],a[2],a[3]+1,24,38,a[6],a[7],vec);
					}
					else
						vec.removeElement(a);
					break;
				case 6:
					if(a[8]<5)
					{
						// Kind 6 chains the same way but up to generation 4, which gives five
						// segments from generation 0.
						if( (a[8]==1)&&(a[3]<4))
							addEffect( a[0]+(a[2]!=0?30:-30),a[1],a[2],a[3]+1,35,31,a[6],a[7],vec);
					}
					else vec.removeElement(a);
					break;

				default:
					// Projectiles and the other default kinds expire after seven frames.
					if(a[8]>=7)
						vec.removeElement(a);
					break;
			}
		}
	}
	// projectile effects hitting the opposing fighter
	public void checkEffects()
	{
		int i;
		// Effects in effectsRight can hit only fighter 1 and effectsLeft only fighter 0, and only
		// while the target's invulnTimer is 0.
		if(fighters[1].invulnTimer==0)
		{
			// Iterating backwards matches the other effect loops; records are only flagged here,
			// never removed.
			for(i=effectsRight.size()-1;i>=0;i--)
			{
				int a[]=(int[])effectsRight.elementAt(i);
				if(a[9]==1) continue;
				if(Renderer.collides(	a[0],a[1],a[4],a[5], fighters[1].hurtBox[0],fighters[1].hurtBox[1],fighters[1].hurtBox[2],fighters[1].hurtBox[3]
					)!=true) continue;
				fighters[1].takeDamage(a[6],6);
				if(a[7]==4)
					a[0]=fighters[1].posX+fighters[1].width/2-48;
				else
					a[9]=1;
				fighters[0].addCharge( 5);
				fighters[1].addCharge( 7);
			}
		}
		if(fighters[0].invulnTimer==0)
		{
			for(i=effectsLeft.size()-1;i>=0;i--)
			{
				int a[]=(int[])effectsLeft.elementAt(i);
				if(a[9]==1) continue;
				if(Renderer.collides(	a[0],a[1],a[4],a[5], fighters[0].hurtBox[0],fighters[0].hurtBox[1],fighters[0].hurtBox[2],fighters[0].hurtBox[3]
					)!=true) continue;
				fighters[0].takeDamage(a[6],6);
				if(a[7]==4)
					a[0]=fighters[0].posX+fighters[0].width/2-48;
				else
					a[9]=1;
				fighters[0].addCharge( 7);
				fighters[1].addCharge( 5);
			}
		}
	}
	/**
	 * Needs GameScreen.instance to be set already, and creates the shared static camera at screen
	 * size.
	 */
	public DuelScreen()
	{
		stickFrames=new byte[][]
		{ 
			new byte[]{ 0,0,41,25 },
			new byte[]{ 0,25,41,16 },

		};
		hudFrames=new short[][]
		{	
			new short[]{ 0,0,120,35 },
			new short[]{ 0,35,120,17 },

/* hp bar */
			new short[]{ 0,52,96,4 },
			new short[]{ 0,56,96,4 },

			new short[]{ 15,61,71,6 },
			new short[]{ 15,67,58,4 },
			new short[]{ 15,71,58,4 },

			new short[]{ 115,71,5,4 },
			new short[]{ 0,61,14,14 },
		};
		countDown=0;
		game=GameScreen.instance;
		camera=new Camera(GameScreen.screenWidth,GameScreen.screenHeight,this);
	}

	/**
	 * Knockout is checked before time-out. Only strictly more health wins for fighter 0, so ties
	 * go to fighter 1. roundWins is the round-win tally, and drawResult ends the match at 2.
	 */
	public void checkKnockout()
	{
		if(fighters[0].health<=0||fighters[1].health<=0)
		{
			// A knockout first goes to the game-over phase, where updateRound waits for both
			// fighters to land before it shows the result. It also starts a 10-frame flash and
			// changes GameMIDlet.frameDelay.
			setRound(RF_GAMEOVER);
			camera.flashTimer=10;
			GameMIDlet.frameDelay=200;
			if(fighters[0].health>fighters[1].health)
			{ 
				fighters[0].roundWins++;
			}
			else
			{
				fighters[1].roundWins++;
			}
			return ;
		}
		else if(roundTimer<=0&&fighters[0].posY==GameScreen.screenHeight-45&&fighters[1].posY==GameScreen.screenHeight-45)
		{
			// time is up: the fighter with more health wins the round
			fighters[0].velX=0;
			fighters[0].velY=0;
			fighters[1].velX=0;
			fighters[1].velY=0;
			// The winner, the fighter with strictly more health, gets state 18 and the other state
			// 20; a tie gives state 18 to fighter 1.
			if(fighters[0].health>fighters[1].health)
			{
				fighters[0].setState((byte)18);
				fighters[1].setState((byte)20);
			}
			else
			{
				fighters[1].setState((byte)18);
				fighters[0].setState((byte)20);
			}

			if(fighters[0].health>fighters[1].health)
			{	
				fighters[0].roundWins++;
			}
			else
			{
				fighters[1].roundWins++;
			}
			setRound(DuelScreen.RF_RESULT);
		}
		return ;
	}
	/**
	 * 0 frees images and effect lists, 1 builds both fighters from game.fighterTypes, and 2 restarts
	 * round counting. Other values do nothing.
	 */
	public void switchPhase(int after)
	{
		switch(after)
		{
			case 0:
				{
					Renderer.clearImages();
					bursts.removeAllElements();
					effectsRight.removeAllElements();
					effectsLeft.removeAllElements();
					// All image and effect references have been dropped just before, so the
					// collector can reclaim them.
					System.gc();
				}
				break;
			case 1:
				int i;
				for(i=0;i<2;i++)
				{
					fighters[i]=new Fighter(this,game.fighterTypes[i],i);
				}
				// Sprite sheets can only be chosen once both fighters exist, because the choice
				// compares their character types.
				placeFighters();
				break;
			case 2:
				roundFrame=0;
				resetRound();
				break;
			default:
				break;
		}
	}	
	/**
	 * Fighter 0 uses game.playerPalette. Fighter 1 uses the opposite palette only when both
	 * fighters are the same character, and the plain sheet otherwise, so a mirror match shows two
	 * different colourings.
	 */
	public void placeFighters()
	{
		setFighterSheet(fighters[0],game.playerPalette);
		if(fighters[1].characterType==fighters[0].characterType)
		{
			setFighterSheet(fighters[1],1-game.playerPalette);
		}
		else
			setFighterSheet(fighters[1],0);
	}
	/**
	 * Palette 0 loads the plain sheet with id 45+characterType. Palette 1 reads that sheet's file,
	 * recolours it with palettes[characterType] and registers the result under id
	 * 85+characterType. characterType must be 0..5 to index these tables, and other palette values
	 * leave imageId unchanged.
	 */
	private void setFighterSheet(Fighter f,int palette)
	{
		byte[] sheetImages={45,46,47,48,49,50};
		byte[] recoloredImages={85,86,87,88,89,90};
		switch(palette)
		{
			case 0:
				f.imageId=sheetImages[f.characterType];
				Renderer.getImage(f.imageId);
				break;

			case 1:
				// same character on both sides: use a recoloured copy of the sprite sheet
				f.imageId=recoloredImages[f.characterType];
				Renderer.setImage(loadImage(sheetImages[f.characterType],f.characterType),f.imageId);
				break;
			default:
				break;
		}
	}
	/**
	 * Keys are handled only in the fighting phase and only while the clock is above zero. Every
	 * key first goes to fighter 0, and then -7 or -6 also switches the scene.
	 */
	public void onKeyPressed(int key)
	{
		switch(roundState)
		{
			case RF_COUNT:
				if(roundTimer<=0)
					return;
				fighters[0].onKeyPressed(key);
				switch(key)
				{
					case -7:
						GameScreen.setScene((byte)9);
						return;
					case -6:
						GameScreen.setScene((byte)16);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}
	public void onKeyReleased(int key)
	{
		// Any key release stops fighter 0's movement, whatever the phase.
		fighters[0].stopMoving();
	}
	/**
	 * A clash starts when both fighters are in state 7 and their centres are less than 60 pixels
	 * apart. It puts both into state 23, clears press counts, places them around the clamped
	 * midpoint and starts a 30-frame countdown. Returning true makes updateRound skip hit checks
	 * that frame. Example: centres at 200 and 240 give posx 220.
	 */
	public boolean checkClash()
	{
		if(fighters[0].state==7&&fighters[1].state==7&&Math.abs(fighters[0].posX+fighters[0].width/2-fighters[1].posX-fighters[1].width/2)<60)
		{
			fighters[0].setState((byte)23);
			fighters[1].setState((byte)23);
			fighters[0].pressCount=0;
			fighters[1].pressCount=0;
			{
				posx=fighters[0].posX+fighters[0].width/2+fighters[1].posX+fighters[1].width/2;
				posx/=2;
				posx=Math.max(50,posx);
				posx=Math.min(Camera.levelWidth-50,posx);
				positionFighter(posx,fighters[0],fighters[0].posX<fighters[1].posX);
				// The less-than for fighter 0 and less-or-equal for fighter 1 send the two
				// fighters to opposite sides even when their x positions are equal.
				positionFighter(posx,fighters[1],fighters[1].posX<=fighters[0].posX);

				{
					countDown=30;
					camera.stunTimer=2;
					SoundManager.play(1);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Places a fighter's centre a per-character distance tx from posx. lr true puts it on the left
	 * facing right. Example: posx 220, character 0, width 40 give posX 220-30-20 = 170.
	 */
	public void positionFighter(int posx,Fighter f,boolean lr)
	{
		final byte[] tx={ 30,22,26,23,20,26
		};
		if(lr)
		{
			f.posX=posx-tx[f.characterType]-f.width/2;
			f.facingLeft=false;
		}
		else
		{
			f.posX=posx+tx[f.characterType]-f.width/2;
			f.facingLeft=true;
		}
	}
	/**
	 * Decrements countDown once per fighting frame. At zero, the opponent's press count comes from
	 * the difficulty table, and the player wins only with strictly more presses: at speedLevel 1
	 * the opponent has 15, so the player needs 16. The loser enters state 24 and loses ammo.
	 */
	public void tickClash()
	{
		byte[] c=new byte[]{ 10,15,20
		};
		{
			if(--countDown<=0) 
			{
				fighters[1].pressCount=c[speedLevel];
				if(fighters[0].pressCount>fighters[1].pressCount)
				{
					fighters[0].setState((byte)0);
					fighters[1].setState((byte)24);
					fighters[1].consumeAmmo();
				}
				else
				{
					fighters[1].setState((byte)0);
					fighters[0].setState((byte)24);
					fighters[0].consumeAmmo();
				}
			}
		}
		return;
	}
	/**
	 * A hit needs a non-empty attack box, a target with invulnTimer 0, overlapping boxes and an
	 * attacker whose stateChanged is not yet set. The damage is always attacker.power; only the
	 * reaction type and camera stun vary with the attacker's state and character.
	 */
	public void checkHits(Fighter target,Fighter attacker)
	{
		// The attacker's attack box is tested against the target's hurt box.
		// In states 7, 16 and 17, stateChanged limits the attacker to one hit.
		if( (attacker.attackBox[2]!=0)&&(target.invulnTimer==0)
			&&Renderer.collides( target.hurtBox[0], target.hurtBox[1],target.hurtBox[2],target.hurtBox[3],attacker.attackBox[0],attacker.attackBox[1],attacker.attackBox[2],attacker.attackBox[3]
				)
			&&!attacker.stateChanged)
		{
			if(attacker.state==7||attacker.state==16||attacker.state==17)
				attacker.stateChanged=true;
			// States not listed below keep reaction 0.
			int hitType=0;
			switch(attacker.state)
			{
				case 9:
					switch(attacker.characterType)
					{
						case 0:
							// When the target can guard, character 0 bounces back from the hit:
							// velX is twice moveSpeed away from the direction it faces, and velY
							// is -12. Otherwise it holds the target, freezing it for 30 frames.
							if(target.canGuard())
							{
								attacker.setState((byte)14);
								attacker.velX=2*((attacker.facingLeft?attacker.moveSpeed:-attacker.moveSpeed));
								attacker.velY=-12;
							}
							else
							{
								attacker.skipPhysics=true; 
								target.freezeFrames=30; 
								attacker.setState((byte)22);
								hitType=5;
							}
							camera.stunTimer=3;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							hitType=6;
							camera.stunTimer=3;
							break;
						default:
							break;
					}
					break;
				case 10:
					switch(attacker.characterType)
					{
						case 1:
							hitType=3;
							break;
						case 2:
							hitType=3;
							camera.stunTimer=3;
							break;
						case 5:
							hitType=3;
							camera.stunTimer=3;
							break;
						default:
							break;
					}
					break;
				case 17:
					hitType=1;
					break;
				case 22:
					camera.stunTimer=3;
					hitType=5;
					break;
				default:
					break;
			}
			// The first argument is the damage amount; hitType selects the hit reaction.
			target.takeDamage(attacker.power,hitType);	
			target.addCharge( 7);
			attacker.addCharge( 5);
		}
		return;
	}
	/**
	 * Scripts the walk-in, one step per RF_INIT frame. At step 0 the fighters walk toward each
	 * other at double speed, at step 3 they stop in state 16, at step 7 they enter state 17, and
	 * at step 14 the intro phase is requested. The counter does not advance on that last step.
	 */
	public void advanceIntro()
	{
		switch(introStep)
		{
			case 0:	
				{	
					fighters[0].setState((byte)13);
					fighters[0].velX=(fighters[0].moveSpeed)*2;
					fighters[1].setState((byte)13);
					fighters[1].velX=(-fighters[1].moveSpeed)*2;
				}
				break;
			case 3:	
				{	
					fighters[0].velX=0;
					fighters[0].setState((byte)16);
					fighters[1].velX=0;
					fighters[1].setState((byte)16);
				}
				break;
			case 7:
				{	
					fighters[0].setState((byte)17);
					fighters[1].setState((byte)17);
				}
				break;
			case 14:
				setRound(RF_INTRO);
				return;
			default:
				break;
		}
		introStep++;
	}
	/**
	 * The request is applied at the start of the next updateRound. Clearing roundFrameTimer makes
	 * drawIntro and drawResult start their timing from zero.
	 */
	public void setRound(byte rf)
	{
		nextRoundState=rf;
		roundFrameTimer=0;
	}
/*  main loop */
	public void updateRound()
	{
		// Switching here, before the phase runs, means each phase sees a whole frame even when
		// setRound was called during painting.
		if(roundState!=nextRoundState)
		{
			prevRoundState=roundState;
			roundState=nextRoundState;
		}
		switch(roundState)
		{
			case RF_INIT:
				{
					advanceIntro();
					fighters[0].update();
					fighters[1].update();
				}
				break;
			case RF_INTRO:
				{
					fighters[0].update();
					fighters[1].update();
				}
				break;
			case RF_COUNT:
				{
					if(GameScreen.gameMode==2)
					{
						// in this mode the opponent's health is refilled instead of the clock running
						if(fighters[1].health<fighters[1].maxHealth*3/4)
							fighters[1].health=fighters[1].maxHealth;
					}
					else {
						// The clock stops at zero instead of going negative; checkKnockout then
						// handles the time-out.
						if(roundTimer>0) roundTimer--;
					}

					// During camera.hitTimer the clock still runs but fighters and effects are
					// frozen.
					if(camera.hitTimer>0) return;
					// flag is true when fighter 0's centre is left of fighter 1's; it drives the
					// mirroring of both sprites.
					boolean flag=(fighters[0].posX+fighters[0].width/2)<(fighters[1].posX+fighters[1].width/2);
					fighters[0].mirrored=flag;
					fighters[1].mirrored=(!flag);
					// Facing is updated only in states 0 and 1, so a fighter keeps its direction
					// through attacks and other actions.
					if(fighters[0].state==0||fighters[0].state==1)
					{
						fighters[0].facingLeft=!flag;
					}
					if(fighters[1].state==0||fighters[1].state==1)
					{
						fighters[1].facingLeft=flag;
					}
					// Player input is applied and fighter 0 updated before the opponent thinks, so
					// the AI reacts to this frame's player state.
					fighters[0].processInput();
					fighters[0].update();
					{
						if(GameScreen.gameMode!=2)
							fighters[1].thinkAgainst(fighters[0]);
					}
					fighters[1].update();
					updateEffects(effectsRight);
					updateEffects(effectsLeft);
					// During a clash no hit checks run; when no clash is running, checkClash may
					// start one and skip hits for that frame.
					if(countDown>0)
						tickClash();
					else if(!checkClash())
					{
						checkHits(fighters[0],fighters[1]);
						checkHits(fighters[1],fighters[0]);
						checkEffects();
					}
					// Checked every fighting frame, including clash frames, so a knockout can end
					// the round at any time.
					checkKnockout();
					// The camera follows the midpoint between the two fighters' centres.
					int cx=(fighters[0].posX+fighters[0].width/2+fighters[1].posX+fighters[1].width/2);
					cx=cx/2;
					camera.moveTo(cx,0);
				}
				break;
			case RF_RESULT:
				{
					boolean lr=fighters[0].posX+fighters[0].width/2<fighters[1].posX+fighters[1].width/2;
					fighters[0].mirrored=lr;
					fighters[1].mirrored=(!lr);
					fighters[0].update();
					fighters[1].update();
				}
				break;
			case RF_GAMEOVER:
				{
					boolean lr=fighters[0].posX+fighters[0].width/2<fighters[1].posX+fighters[1].width/2;
					fighters[0].mirrored=lr;
					fighters[1].mirrored=(!lr);
					fighters[0].update();
					fighters[1].update();
					// wait until both fighters are back on the ground
					if(fighters[0].posY!=GameScreen.screenHeight-45)
						break;
					// The result is shown only when fighter 1 is also grounded and at least one
					// fighter is in state 6; until then this phase repeats each frame.
					if(fighters[1].posY==GameScreen.screenHeight-45&&(fighters[0].state==6||fighters[1].state==6))
					{
						if(fighters[0].health>fighters[1].health)
						{
							fighters[0].setState((byte)18);
						}
						else
						{
							fighters[1].setState((byte)18);
						}
						fighters[0].velX=0;
						fighters[0].velY=0;
						fighters[1].velX=0;
						fighters[1].velY=0;
						setRound(RF_RESULT);
					}
				}
				break;
			default:
				break;
		}
		// The smaller posY, that of the higher fighter, is used, e.g. 120 when one fighter is at
		// 155 and the other at 120.
		camera.roadOffset=Math.min(fighters[0].posY,fighters[1].posY);
	}
	/**
	 * Called from paint, so its timing follows paint calls. During the first 10 frames it shows
	 * image 58 and the round digit from image 59, during the next 10 it shows image 79, and on the
	 * 20th call it requests the fighting phase.
	 */
	public void drawIntro(int camx,int camy,int z)
	{
		if(roundFrameTimer<10)
		{	
			Renderer.addSpriteImage(58,camx+120-52,camy+62,Graphics.TOP|Graphics.LEFT,(byte)0,z);
			Renderer.addSpriteRegion(59,camx+120+20,camy+62,roundFrame*32,0,32,32,Graphics.TOP|Graphics.LEFT,(byte)0,z);
		}
		else if(roundFrameTimer<20)
		{
			Renderer.addSpriteImage(79,camx+120-47,camy+62,Graphics.TOP|Graphics.LEFT,(byte)0,z);
		}
		if(++roundFrameTimer==20)
		{
			setRound(RF_COUNT);
		}
	}
	/**
	 * Shows image 18's first 43-pixel cell when fighter 0 has strictly more health and its second
	 * cell otherwise. After 20 frames it advances roundFrame and either ends the match at two wins
	 * or starts another round.
	 */
	public void drawResult(int camx,int camy,int z)
	{
		Renderer.addSpriteRegion(18,camx+120,camy+160,(fighters[0].health>fighters[1].health?0:1)*43,0,43,43,Graphics.VCENTER|Graphics.HCENTER,(byte)0,z);
		if(++roundFrameTimer>20)
		{
			roundFrame++;
			if(fighters[0].roundWins>=2)
			{
				switch(GameScreen.gameMode)
				{
					case 0:
						{
							// Once sequenceIndex reaches 6 the run is finished; otherwise the next
							// opponent is picked and scene 13 is entered.
							if(game.sequenceIndex>=6)
							{
								GameScreen.setScene((byte)25);
								// characterType 5 has no following row in progress to unlock.
								if(fighters[0].characterType<5)
								{
									// unlock the next character
									progress[fighters[0].characterType+1][0]=1;
									saveProgress();
								}
							}
							else 
							{
								game.pickNext(GameScreen.cursor);
								GameScreen.setScene((byte)13);
							}
						}
						break;
					case 1:
						GameScreen.setScene((byte)25);
						break;
					default:
						break;
				}
			}
			else if(fighters[1].roundWins>=2)
			{
				GameScreen.setScene((byte)26);
			}
			else
				resetRound();
		}
	}
	/**
	 * Clears bursts and effects, respawns both fighters, centres the camera on them, restarts the
	 * intro script and sets a full clock of 990 frames. Stun, hit and shake timers are also zeroed
	 * so no pause carries over.
	 */
	public void resetRound()
	{
		bursts.removeAllElements();
		effectsRight.removeAllElements();
		effectsLeft.removeAllElements();
		for(int i=0;i<2;i++)
		{
			fighters[i].spawn();
		}
		int cx=(fighters[0].posX+fighters[0].width/2+fighters[1].posX+fighters[1].width/2)/2;
		camera.setPosition(cx,0);
		setRound(RF_INIT);
		introStep=0;
		roundTimer=990;
		camera.stunTimer=0;
		camera.hitTimer=0;
		Camera.shakeTimer=0;
	}
	/**
	 * Shifts drawing into world coordinates by the camera position. Effects are queued at layer
	 * 400, bursts at 500 plus their y, the clash sprite at 1000, and the HUD and banners at 2000.
	 */
	public void paint(Graphics g)
	{
		int cx=Camera.posX;
		int cy=Camera.posY;
		g.translate((-cx),(-cy));
		camera.update();
		fighters[0].draw();
		fighters[1].draw();
/* draw attacks */
		drawEffects(effectsRight);
		drawEffects(effectsLeft);
		drawBursts();
		if(countDown>0)
			Renderer.addSpriteBytes(IMG_GUNSPELL,posx- 21,Camera.levelHeight-45-55,stickFrames[GameMIDlet.frameCount%2],Graphics.BOTTOM|Graphics.LEFT,(byte)0,1000);
		drawHud(Camera.posX,Camera.posY);	
		switch(roundState)
		{
			case RF_INTRO:
				drawIntro(Camera.posX,Camera.posY,2000);
				break;
			case RF_RESULT:
				drawResult(Camera.posX,Camera.posY,2000);
				break;
			default:
				break;
		}
	}
	/**
	 * Each health bar is 96 pixels wide and covers half of maxHealth, with a second layer for the
	 * upper half. With maxHealth 100 and health 80 the lower layer is min(96, 153) = 96 wide and
	 * the upper one 96*30*2/100 = 57. Below a quarter, the lower layer switches to a region whose
	 * row alternates each frame, giving a blink.
	 */
	public void drawHud(int camx,int camy)
	{
		Renderer.addStyledShape((byte)1,camx,camy,GameScreen.screenWidth,35,true,Graphics.TOP|Graphics.LEFT,0,2000);	// top
		Renderer.addStyledShape((byte)1,camx,camy+GameScreen.screenHeight-35,GameScreen.screenWidth,35,true,Graphics.TOP|Graphics.LEFT,0,2000);	// bottom
		Renderer.addSpriteShorts(32,camx,camy,hudFrames[0],Graphics.TOP|Graphics.LEFT,(byte)0,2000);
		Renderer.addSpriteShorts(32,camx+GameScreen.screenWidth-120,camy,hudFrames[0],Graphics.TOP|Graphics.LEFT,(byte)1,2000);
		int blink=(GameMIDlet.frameCount%2);
/* hp bar */
		{
			if(fighters[0].health<fighters[0].maxHealth/4)
				Renderer.addSpriteRegion(32,camx+8,camy+13,15,blink!=0?71:67,96*fighters[0].health*2/fighters[0].maxHealth,4,Graphics.TOP|Graphics.LEFT,(byte)0,2000);
			else
				Renderer.addSpriteRegion(32,camx+8,camy+13,0,52+4,Math.min(96,96*fighters[0].health*2/fighters[0].maxHealth),4,Graphics.TOP|Graphics.LEFT,(byte)0,2000);
			if(fighters[1].health<fighters[1].maxHealth/4)
				Renderer.addSpriteRegion(32,camx+GameScreen.screenWidth-8,camy+13,15,blink!=0?71:67,96*fighters[1].health*2/fighters[1].maxHealth,4,Graphics.TOP|Graphics.RIGHT,(byte)0,2000);
			else
				Renderer.addSpriteRegion(32,camx+GameScreen.screenWidth-8,camy+13,0,52+4,Math.min(96,96*fighters[1].health*2/fighters[1].maxHealth),4,Graphics.TOP|Graphics.RIGHT,(byte)1,2000);
			if(fighters[0].health>fighters[0].maxHealth/2)
				Renderer.addSpriteRegion(32,camx+8,camy+13,0,52,96*(fighters[0].health-fighters[0].maxHealth/2)*2/fighters[0].maxHealth,4,Graphics.TOP|Graphics.LEFT,(byte)0,2000);
			if(fighters[1].health>fighters[1].maxHealth/2)
				Renderer.addSpriteRegion(32,camx+GameScreen.screenWidth-8,camy+13,0,52,96*(fighters[1].health-fighters[1].maxHealth/2)*2/fighters[1].maxHealth,4,Graphics.TOP|Graphics.RIGHT,(byte)1,2000);
		}
		// Character portraits are 12-pixel rows of image 31, selected by characterType.
		Renderer.addSpriteRegion(31,camx+2,camy+20,0,fighters[0].characterType*12,38,12,Graphics.TOP|Graphics.LEFT,(byte)0,2000);
		Renderer.addSpriteRegion(31,camx+GameScreen.screenWidth-2,camy+20,0,fighters[1].characterType*12,38,12,Graphics.TOP|Graphics.RIGHT,(byte)1,2000);
		{
			Renderer.addSpriteShorts(32,camx,camy+GameScreen.screenHeight-7,hudFrames[1],Graphics.BOTTOM|Graphics.LEFT,(byte)0,2000);
			Renderer.addSpriteShorts(32,camx+GameScreen.screenWidth,camy+GameScreen.screenHeight-7,hudFrames[1],Graphics.BOTTOM|Graphics.RIGHT,(byte)1,2000);
/*  charge bar */
			Renderer.addSpriteRegion(32,camx+4-2,camy+GameScreen.screenHeight-3-7,15,61,1*71*fighters[0].chargeMeter/fighters[0].chargeMax,6,Graphics.BOTTOM|Graphics.LEFT,(byte)0,2000);
			Renderer.addSpriteRegion(32,camx+GameScreen.screenWidth-4+2,camy+GameScreen.screenHeight-3-7,15,61,1*71*fighters[1].chargeMeter/fighters[0].chargeMax,6,Graphics.BOTTOM|Graphics.RIGHT,(byte)1,2000);
			// Round-win markers are drawn 15 pixels apart; fighter 0's step leftwards and fighter
			// 1's step rightwards.
			for(int i=0;i<fighters[0].roundWins;i++)
				Renderer.addSpriteShorts(32,camx+72-15*i,camy+20,hudFrames[8],Graphics.TOP|Graphics.RIGHT,(byte)0,2000);
			for(int i=0;i<fighters[1].roundWins;i++)
				Renderer.addSpriteShorts(32,camx+GameScreen.screenWidth-72+15*i,camy+20,hudFrames[8],Graphics.TOP|Graphics.LEFT,(byte)0,2000);
/*  guns */
			for(int i=0;i<fighters[0].ammo;i++)
				Renderer.addSpriteShorts(32,camx+52+9*i,camy+GameScreen.screenHeight-11-7,hudFrames[7],Graphics.BOTTOM|Graphics.LEFT,(byte)0,2000);
			for(int i=0;i<fighters[1].ammo;i++)
				Renderer.addSpriteShorts(32,camx+GameScreen.screenWidth-52-9*i,camy+GameScreen.screenHeight-11-7,hudFrames[7],Graphics.BOTTOM|Graphics.RIGHT,(byte)0,2000);
		}
		// The clock number is centred by shifting left 4 pixels per digit, e.g. 8 pixels for 99.
		drawNumber(IMG_NUM_TIME,roundTimer/10,camx+GameScreen.screenWidth/2-4*digitCount(roundTimer/10),camy+20,1,2000,Graphics.BOTTOM|Graphics.LEFT);
		// Fighter 1's hitCount is drawn at the left edge and fighter 0's at the right, only when
		// above 1.
		if(fighters[1].hitCount>1)
		{
			drawNumber((byte)40,fighters[1].hitCount,0+camx,camy+90,-1,2000,Graphics.BOTTOM|Graphics.LEFT);
			Renderer.addSpriteImage(21,camx+16*digitCount(fighters[1].hitCount),camy+90+5,Graphics.BOTTOM|Graphics.LEFT,(byte)0,2000);
		}
		if(fighters[0].hitCount>1)
		{
			drawNumber((byte)40,fighters[0].hitCount,camx+GameScreen.screenWidth-21-3,camy+90,-1,2000,Graphics.BOTTOM|Graphics.RIGHT);
			Renderer.addSpriteImage(21,camx+GameScreen.screenWidth,camy+90+5,Graphics.BOTTOM|Graphics.RIGHT,(byte)0,2000);
		}
	}
	/**
	 * The do-while makes 0 count as one digit; 99 gives 2 and 990 gives 3.
	 */
	public int digitCount(int num)
	{
		int numDigits=0;
		do
		{
			num /= 10;
			numDigits++;
		} while(num>0);
		return numDigits;
	}
	/**
	 * Draws every effect by its kind at layer 400, flipped unless dir is 1, and then ages the
	 * list. Drawing and aging therefore happen once per paint call.
	 */
	static public void drawEffects(Vector vec)
	{
		final int layer=400;
		int len=vec.size();
		for(int i=0;i<len;i++)
		{
			int[] a=(int[])vec.elementAt(i);
			switch(a[7])
			{
				case 0:
					Renderer.addSpriteImage(68,a[0],a[1],Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					break;
				case 1:
					drawDust(a[0],a[1],a[8],layer);
					break;
				case 2:
					Renderer.addSpriteBytes(69,a[0],a[1],effectFrames[a[8]],Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					break;
				case 3:
					Renderer.addSpriteRegion(70,a[0],a[1],(a[8]%2)*57,0,57,60,Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					break;
				case 4:
					Renderer.addSpriteRegion(71,a[0],a[1],0,(a[8]%3)*21,95,21,Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					break;
				case 5:
					{
						byte[] heights={ 38,76,114,76,38
						};
						Renderer.addSpriteRegion(72,a[0],a[1],0,0,12,heights[a[8]],Graphics.BOTTOM|Graphics.LEFT,(byte)0,layer);
						Renderer.addSpriteRegion(72,a[0]+12,a[1],0,0,12,heights[a[8]],Graphics.BOTTOM|Graphics.LEFT,(byte)1,layer);
					}
					break;
				case 6:
					Renderer.addSpriteBytes(84,a[0],a[1],flashFrames[a[8]%5],Graphics.BOTTOM|Graphics.LEFT,(byte)0,layer);
					break;
				case 7:
					Renderer.addSpriteImage(73,a[0],a[1],Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					break;
				case 8:
					// Kind 8 draws two copies of image 74, one 67 pixels higher, with the lower
					// copy using transform 2 or 3.
					Renderer.addSpriteImage(74,a[0],a[1]-67,Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?0:1),layer);
					Renderer.addSpriteImage(74,a[0],a[1],Graphics.BOTTOM|Graphics.LEFT,(byte)((a[2]==1)?2:3),layer);
					break;
				default:
					break;
			}
		}
		ageEffects(vec);
	}
	/**
	 * frameIndex selects which dustFrames pieces form the column. The first piece sits at py and
	 * the rest stack upwards, the second 21 pixels higher and each further one 26 more. Example:
	 * frameIndex 1 places six pieces at py, py-21, py-47, py-73, py-99 and py-125.
	 */
	static public void drawDust(int px,int py,int frameIndex,int z)
	{
		byte[] a=null;
		switch(frameIndex)
		{
			case 0:	
				a=new byte[] { 7 
				};
				break;
			case 1:
				a=new byte[] { 0,1,1,1,1,1
				};
				break;
			case 2:
				a=new byte[] { 2,3,3,3,3,3
				};
				break;
			case 3:
				a=new byte[] { 4,5,5,5,5,5
				};
				break;
			case 4:
				a=new byte[] { 6,6,6,6,6,6
				};
				break;
			default:
				break;
		}
		// the column is stacked upwards from the base frame
		for( int i = 0; i < a.length; i++ )
			Renderer.addSpriteBytes(IMG_DUST,px,py-(i!=0?(21+26*(i-1)):0),dustFrames[a[i]],Graphics.BOTTOM|Graphics.LEFT,(byte)0,z);
	}
	/**
	 * Each burst type has its own image, regions, frame sequence and y offsets, and separate x
	 * offsets for unflipped (xo) and flipped (xo2) bursts. The frame is advanced after drawing,
	 * and the burst is removed after its last frame. The backward loop keeps removal from skipping
	 * entries.
	 */
	public void drawBursts()
	{
		int baseLayer=500;
		for(int i=bursts.size()-1;i>=0;i--)
		{
			int[] a=(int[])bursts.elementAt(i);
			int img=-1;
			byte[] seq=null;
			byte[][] frames=null;
			byte[] yo=null;
			byte[] xo=null;
			byte[] xo2=null;
			switch(a[3])
			{
				case 0:
					img=20;
					frames=new byte[][] { new byte[] { 0,9,16,16 },new byte[] { 28,5,24,24 },new byte[] { 56,0,32,32 }};
					yo=new byte[] { 0,4,8 };
					xo=new byte[] { 0,-3,-7 };
					xo2=new byte[] { 0,-5,-9 };
					seq=new byte[] { 0,1,2 };
					break;
				case 1:
					img=17;
					frames=new byte[][] { new byte[] { 0,0,44,13 },new byte[] { 0,13,52,16 },new byte[] { 0,29,52,16 }};
					yo=new byte[] { 0,-1,-5 };
					xo=new byte[] { 0,-4,-3 };
					xo2=new byte[] { 0,-4,-3 };
					seq=new byte[] { 0,1,2 };
					break;
				case 2:
					img=7;
					frames=new byte[][] { new byte[] { 9,0,12,12 },new byte[] { 21,0,32,28 },new byte[] { 53,0,36,31 },new byte[] { 0,12,21,29 }};
					yo=new byte[] { 0,-1,-1,-8 };
					xo=new byte[] { 0,-6,-6,9 };
					xo2=new byte[] { 0,-15,-17,-17 };
					seq=new byte[] { 0,1,2,3 };
					break;
				case 3:
					img=IMG_DUST;
					frames=dustFrames;
					seq=new byte[] { 8,9,10,11
					};
					yo=new byte[] { 0,0,0,0
					};
					xo=new byte[] { 0,17,18,25
					};
					xo2=new byte[] { 0,19,6,3
					};
					break;
					case 4:
						img=78;
						frames=new byte[][] { new byte[] { 0,0,23,23 },new byte[] { 23,0,23,23 },new byte[] { 46,0,23,23 }};
						seq=new byte[] { 0,1,2
						};
						// Type 4 uses one shared zero array for all three offset tables.
						xo=yo=xo2=new byte[] { 0,0,0
						};
						break;
				default:
					break;
			}
			// The layer rises with the burst's y, so bursts are ordered by their vertical
			// position.
			Renderer.addSpriteBytes(img,(a[0]+(a[4]!=0?xo2[a[2]]:xo[a[2]])),a[1]+yo[a[2]],frames[seq[a[2]]],Graphics.BOTTOM|Graphics.LEFT,(byte)(a[4]!=0?1:0),a[1]+baseLayer);
			a[2]++;
			if(a[2]==seq.length)
			{
				bursts.removeElementAt(i);
			}
		}
	}
	public static void addBurst(int x,int y,int type,int flip)
	{
		// Layout is x, y, frame (starting at 0), type, and flip, where nonzero selects the xo2
		// offsets and a mirrored sprite.
		int[] a={ x,y,0,type,flip
		};
		bursts.addElement(a);
	}
	/**
	 * Digits come from a strip of ten equal cells, each width/10 wide. Type BOTTOM|LEFT draws the
	 * most significant digit first, moving right. Type BOTTOM|RIGHT draws the least significant
	 * first, moving left, so px is the right edge. p adds spacing, and -1 overlaps digits by a
	 * pixel. num must be non-negative, and ten slots hold any int.
	 */
	static public void drawNumber(byte image,int num,int px,int py,int p,int z,int type)
	{
		int i=0;
		int[] digit=new int[10];
		do
		{
			// Digits are stored least significant first: 120 gives {0,2,1} with count 3, and left
			// alignment draws them as 1, 2, 0.
			digit[i++]=(num%10);
			num=num/10;
		} while(num>0);
		int count=i;
		int adv=Renderer.getImage(image).getWidth()/10;
		int height=Renderer.getImage(image).getHeight();
		switch(type)
		{
			case Graphics.BOTTOM|Graphics.LEFT:
				for(i=count-1;i>=0;i--)
				{
					Renderer.addSpriteRegion(image,px,py,adv*digit[i],0,adv,height,type,(byte)0,z);
					px+=p+adv;
				}
				break;
			case Graphics.BOTTOM|Graphics.RIGHT:
				for(i=0;i<=count-1;i++)
				{
					Renderer.addSpriteRegion(image,px,py,adv*digit[i],0,adv,height,type,(byte)0,z);
					px-=p+adv;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Reads a resource from /dat/ holding a big-endian short count followed by count pairs of
	 * bytes. If an IOException occurs after the count is read, the partly filled array is
	 * returned.
	 */
	public byte[][] loadPairs(String name)
	{
		DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/dat/"+name));
		byte[][] result=null;
		try 
		{
			int t;
			result=new byte[t=dis.readShort()][2];
			for(int i=0;i<t;i++)
			{
				result[i][0]=dis.readByte();
				result[i][1]=dis.readByte();
			}
			dis.close();
		} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same layout as loadPairs, but with four bytes per entry.
	 */
	public byte[][] loadQuads(String name)
	{
		DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/dat/"+name));
		byte[][] result=null;
		try 
		{
			int t;
			result=new byte[t=dis.readShort()][4];
			for(int i=0;i<t;i++)
			{
				result[i][0]=dis.readByte();
				result[i][1]=dis.readByte();
				result[i][2]=dis.readByte();
				result[i][3]=dis.readByte();
			}
			dis.close();
		} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The first unsigned byte gives the number of rows. Each row starts with an unsigned byte
	 * giving a count of 5-byte entries, so a count of 3 reads 15 bytes. Any exception returns what
	 * was read so far.
	 */
	public byte[][] loadFrameTable(String name)
	{
		InputStream is=getClass().getResourceAsStream("/dat/"+name);
		DataInputStream dis=new DataInputStream(is);
		byte[][] at=null;
		{
			try
			{
				at=new byte[Renderer.toUnsigned(dis.readByte())][];
				for(int k=0;k<at.length;k++)
				{
					at[k]=new byte[Renderer.toUnsigned(dis.readByte())*5];
					for(int j=0;j<at[k].length;j++)
					{
						at[k][j]=dis.readByte();
					}
				}
				dis.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return at;
	}
	/**
	 * Close and delete are caught separately, so deletion is still attempted when closing fails.
	 */
	private void deleteSave()
	{
		try
		{
			store.closeRecordStore();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			RecordStore.deleteRecordStore("SG");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
/*  load,save */
	private void openStore()
	{
		try
		{
			store=RecordStore.openRecordStore("SG",true);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}
	/**
	 * Recreating the store each time keeps the save as its first record, which loadProgress reads.
	 * The record holds the 36 progress ints row by row and then spareByte, 145 bytes in all.
	 */
	public void saveProgress()
	{
		deleteSave();
		openStore();
		try
		{
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bo);
			for(int i=0;i<progress.length;i++)
			{
				for(int j=0;j<progress[i].length;j++)
				{
					dos.writeInt(progress[i][j]);
				}
			}
			dos.writeByte(GameScreen.spareByte);
			byte[] b=bo.toByteArray();
			bo.close();
			dos.close();
			store.addRecord(b,0,b.length);
			store.closeRecordStore();
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}
	public boolean loadProgress()
	{
		openStore();
		try
		{
			// With no record yet or too little data this returns false. progress may then be
			// partly overwritten.
			ByteArrayInputStream bi=new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis=new DataInputStream(bi);
			for(int i=0;i<progress.length;i++)
			{
				for(int j=0;j<progress[i].length;j++)
				{
					progress[i][j]=dis.readInt();
				}
			}
			GameScreen.spareByte=dis.readByte();
			bi.close();
			dis.close();
			store.closeRecordStore();
			return true;
		}
		catch(Exception ex)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception ignored)
			{
			}
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Reads the whole PNG resource into memory byte by byte, recolours its palette with
	 * palettes[pal] and decodes it. Any failure returns null.
	 */
	private static Image loadImage(int id,int pal)
	{
		Image image;
		InputStream is=null;
		try
		{
			is=DuelScreen.class.getResourceAsStream("/images/"+Renderer.imageNames[id]+".png");
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			int b=0;
			while((b=is.read())!=-1)
			{	
				baos.write(b);
			}
			is.close();
			final byte[] bs=baos.toByteArray(); 
			recolor(bs,pal);
			image=Image.createImage(bs,0,bs.length);
		}
		catch(Exception e)
		{
			try
			{
				is.close();
			}
			catch(Exception ignored)
			{
			}
			image=null;
			e.printStackTrace();
		}
		return image;
	}
	// per character: source palette colours and their replacements
	private static int[][][] palettes=
	{
		{ 
			{ 9697791,3970469,7244524,5004956 },{ 16711552,16773198,16760398,11105046 }
		},
		{ 
			{ 16232646,13963023,8781824,16232646,13591439,9579867 },
			{ 7713791,1663935,12653,11907319,6514383,2962578 }
		},
		{ 
			{ 12095231,7027643,3281003 },{ 10944398,5618491,2321168 }
		},
		{ 
			{ 9934743,7500402,4671303 },{ 13450043,10168103,5901838 }
		},
		{ 
			{ 16503607,14846220,14167044,10496012,5509121 },{ 16777215,10790052,4749022,2838690,1583959 }
		},
		{ 
			{ 11568639,4591532,2293859 },{ 15269507,9546765,5267968 }
		}
	};
	// rewrites the PLTE chunk of a PNG in place and fixes its CRC
 private static void recolor(final byte png[],int pal)
 {
 	// In a PNG, the 8-byte signature and the 25-byte IHDR chunk end at byte 33, so the palette
 	// chunk's big-endian length is read there, assuming that chunk comes next. Each palette entry
 	// is three bytes of RGB.
 	try
 	{
		int offsetpoint=33;
		int size=((png[offsetpoint]&0xff)<<24)
			|((png[offsetpoint+1]&0xff)<<16)|((png[offsetpoint+2]&0xff)<<8)
			|(png[offsetpoint+3]&0xff);
		offsetpoint+=8;	// chunk length and "PLTE"
		for(int t=offsetpoint;t<offsetpoint+size;t+=3)
		{
			int cl=((png[t]&0xff)<<16)+((png[t +1]&0xff)<<8)+(png[t +2]&0xff);
			cl&=16777215;
			int cl2=cl;
			// The two lists in palettes[pal] are matched by index. The scan does not stop, so if a
			// colour is listed twice the later replacement wins.
			for(int u=0;u<palettes[pal][0].length;u++)
			{
				if(cl==palettes[pal][0][u])
				{
					cl2=palettes[pal][1][u];
				}
			}
			if(cl2!=cl)
			{
				png[t]=(byte)((cl2>>16)&0xff);
				png[t +1]=(byte)((cl2>>8)&0xff);
				png[t +2]=(byte)(cl2&0xff);
			}
			
			if(cl2!=cl)
			{
				png[t]=(byte)((cl2>>16)&0xff);
				png[t+1]=(byte)(((cl2<<8)>>16)&0xff);
				png[t+2]=(byte)(((cl2<<16)>>16)&0xff);
			}
		}
		offsetpoint+=size;	// crc
		// The chunk type starts at byte 37, and the PNG chunk CRC covers the type and the data,
		// i.e. 4 + size bytes ending where the CRC is written.
		int cc=37;
		long crc2=crc32(png,cc,offsetpoint-cc);
		png[offsetpoint]=(byte)((crc2>>>24)&0xff);
		png[offsetpoint+1]=(byte)((crc2>>>16)&0xff);
		png[offsetpoint+2]=(byte)((crc2>>>8)&0xff);
		png[offsetpoint+3]=(byte)((crc2 >>> 0)&0xff);
		return;
	}
	catch(Exception e){}
}
 // CRC-32 lookup table
 static int[] crcTable=new int[256];
 /**
  * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses.
  */
 static
 {
	for(int i=0;i<256;i++)
	{
		int ck=i,k=8;
		while(--k>=0)
		{
			if((ck&1)!=0)
				ck=(0xedb88320^(ck>>>1));
			else
				ck=ck>>>1;
		}
		crcTable[i]=ck;
	}
}
 /**
  * Starts from all ones, processes one byte per table lookup and inverts at the end; the result is
  * returned as an unsigned value in a long, ready to be written big-endian.
  */
 static long crc32(byte[] data,int offset,int length)
 {
	int currentvalue=0xffffffff;
	while(--length>=0)
	{
		currentvalue=crcTable[(currentvalue^data[offset++])&0xff]^(currentvalue>>>8);
	}
	return ~currentvalue&0xffffffffL;
 }
}
