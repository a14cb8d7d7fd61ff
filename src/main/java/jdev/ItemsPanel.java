package jdev;
final class ItemsPanel extends BasePage { ItemsPanel(GameCanvas g){super(g);} void paint(javax.microedition.lcdui.Graphics g){} void handleKey(int k,int a){} }
