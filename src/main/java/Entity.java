public class Entity extends Timer
{
  public Entity(int n) {}
}
