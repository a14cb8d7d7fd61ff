package jdev;
final class MapPanel extends BasePage { MapPanel(GameCanvas g){super(g);} void paint(javax.microedition.lcdui.Graphics g){} void handleKey(int k,int a){} }
