public class IconSprite extends Node
{
}
