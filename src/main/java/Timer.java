public class Timer extends Node
{
}
